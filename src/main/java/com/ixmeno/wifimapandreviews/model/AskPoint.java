package com.ixmeno.wifimapandreviews.model;

/**
 * Tracks one request per point key, with its state and send time.
 */
public class AskPoint {
	public enum AskState {ST_NONE, ST_ASKED, ST_ANSWERED, ST_REJECTED};
	
	public String key;		//ключ точки
	public AskState state;	//CСТОЯНИЕ ЗАПРОСА
	public long ts;			//время отправки запроса
}
