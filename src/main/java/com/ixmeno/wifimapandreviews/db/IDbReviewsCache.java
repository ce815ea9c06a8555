package com.ixmeno.wifimapandreviews.db;

import android.database.sqlite.SQLiteException;

import com.ixmeno.wifimapandreviews.model.Review;

/**
 *	Интерфейс, к которому должны приводиться все классы для работы с локальной БД - кэшем отзывов.
 */
public interface IDbReviewsCache {
	/**
	 * открытие БД для работы
	 * @throws SQLiteException 
	 */
	public IDbReviewsCache open() throws SQLiteException ;
	/**
	 * закрытие БД (экономии ресурсов ради)
	 */
	public void close();
	/**
	 * Проверить БД на работоспособность
	 */
	public boolean isOnline();
	/**
	 * Получить текущий размер БД
	 */
	public int getSize();
	/**
	 * Получить все отзывы, хранящиеся в кэше для точки с переданным id, полученные из БД
	 */
	public Review[] getReadItems(String sNetKey);
	/**
	 * Получить данные конкретного отзыва из кэша
	 */
	public String getReadItem( String sID );
	/**
	 * Удалить все записи в БД
	 */
	public void clearData();
	/**
	 * Удалить ранние отзывы из БД, если лимит записей превышен
	 */
	public void clearOldData();
	/**
	 * Записать в БД новый кэш (или обновить существующий)
	 */
	public void insertReview(Review oReview);
}
