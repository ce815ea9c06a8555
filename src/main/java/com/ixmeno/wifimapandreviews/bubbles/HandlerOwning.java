package com.ixmeno.wifimapandreviews.bubbles;

import android.os.Handler;

/** интерфейс владельца обработчика сообщений
 */
interface HandlerOwning
{
	/**
	 * Gives access to the implementer's Handler, through which messages for it are passed.
	 */
	Handler getHandler();
}
