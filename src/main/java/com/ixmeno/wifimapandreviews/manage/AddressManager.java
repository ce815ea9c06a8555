/*
 * Turns coordinates into a short address string using Android's Geocoder. Each public getAddress
 * wraps its arguments in a Runnable and passes it to UICommander.execute. That Runnable does the
 * lookup and then calls the listener with the result. The Point variant first lets
 * GeoManager.fillPoint refresh the point, geocodes only when the point has no stored address, and
 * writes the trimmed text into point.sAddress. The Location variant hands the Address, the text
 * and the caller's key back through the callback and stores nothing.
 */
package com.ixmeno.wifimapandreviews.manage;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.ixmeno.lib.exchange.ProtoBaseApplication;
import com.ixmeno.lib.exchange.common.UICommander;
import com.ixmeno.wifimapandreviews.model.Point;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/** класс для работы с адресами
 */
public class AddressManager 
{
	private final static boolean DEBUG = false;

	public interface OnAddressListener
	{
		void onGotAddress(Location loc, Object key, Address address, String sAddress);
	}

	public interface OnPointAddressListener
	{
		void onGotAddress(Point point, Address address);
	}



	/** получить адрес в фоновом потоке
	 * @param loc - координаты
	 * @param oKey - ключ, передаваемый в callback
	 * @param callback
	 */
	public static void getAddress(final Location loc, final Object oKey, final OnAddressListener callback)
	{
		// This only queues the work; the callback is called from inside GetAddressRunnable.run, on
		// whatever thread UICommander.execute runs it on.
		UICommander.execute(new GetAddressRunnable(loc, oKey, callback));
	}
	
	
	/** получить адрес точки в фоновом потоке
	 * @param item - точка
	 * @param callback
	 */
	public static void getAddress(final Point item, final OnPointAddressListener callback)
	{
		UICommander.execute(new GetPointAddressRunnable(item, callback));
	}



	/** класс, выполняющий определение улицы
	 */
	private static class GetPointAddressRunnable implements Runnable
	{
		private final Point item;
		private final OnPointAddressListener callback;

		
	    public GetPointAddressRunnable(Point point, OnPointAddressListener callback)
	    {
	    	this.item = point;
	    	this.callback = callback;
	    }


	    @Override
	    public void run() 
	    {
	        // fillPoint updates item in place and returns that same object, so point and item
	        // refer to one Point here.
	        Point point = GeoManager.getInstance(ProtoBaseApplication.getContext()).fillPoint(item);
	        if ((point!=null) && point.equals(item))
	        {
        		Address address = null;
	    		// A reverse geocode runs only when the point has no stored address; otherwise the
	    		// callback still fires, but with a null Address.
	    		if (point.sAddress.equals(""))
	        	{
        			try 
        			{
		        		Geocoder gcd = new Geocoder(ProtoBaseApplication.getContext(), Locale.getDefault());
					
						// Asks for at most one result. An IOException, such as one raised with no
						// network, is printed and the callback below is still called with address
						// left null.
						List<Address> addresses = gcd.getFromLocation(
								point.getLocation().getLatitude(), 
								point.getLocation().getLongitude(), 
								1);
						if (addresses!=null && addresses.size() > 0 ) 
						{
							address = addresses.get(0);
							if (address.getMaxAddressLineIndex()>=0)
							{
								String sAddress = address.getAddressLine(0);
								// оставляем первые две части адреса
								int nEnd = sAddress.indexOf(",", sAddress.indexOf(",")+1);
								if (nEnd >= 0)
									sAddress = sAddress.substring(0, nEnd);
								point.sAddress =  sAddress;
							}
							else
							{
								// With no address lines, this falls back to the locality and the
								// country joined by a comma.
								point.sAddress = String.format("%s, %s", address.getLocality(), address.getCountryName());
							}
						}
						
						
					} 
		        	catch (IOException e) {
						e.printStackTrace();
					}
	        	}
	        	// Passes the original item, whose sAddress may now be filled, and the Address,
	        	// which is null when no lookup ran or it found nothing.
	        	callback.onGotAddress(item, address);
	        }
	    }
	    
	}



	/** класс, выполняющий определение улицы
	 */
	private static class GetAddressRunnable implements Runnable
	{
		private final Location loc;
		private final OnAddressListener callback;
		private final Object key;

		
	    public GetAddressRunnable(Location loc, final Object oKey, OnAddressListener callback)
	    {
	    	this.loc = loc;
	    	this.key = oKey;
	    	this.callback = callback;
	    }


	    @Override
	    public void run() 
	    {
			// Both results start as null, so a failed or empty lookup still reaches the callback
			// with null for each.
			Address address = null;
			String sAddress = null;
			try 
			{
	    		Geocoder gcd = new Geocoder(ProtoBaseApplication.getContext(), Locale.getDefault());
				List<Address> addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) 
				{
	                address = addresses.get(0);
					if (address.getMaxAddressLineIndex()>=0)
					{
						sAddress = address.getAddressLine(0);
						// оставляем первые две части адреса
						int nEnd = sAddress.indexOf(",", sAddress.indexOf(",")+1);
						if (nEnd >= 0)
							sAddress = sAddress.substring(0, nEnd);
					}
					else
					{
						sAddress = String.format("%s, %s", address.getLocality(), address.getCountryName());
					}
				}
			}
		    catch (IOException e1) 
		    {
		    	e1.printStackTrace();
		    }

		    // The key comes back untouched, so the caller can match this reply to its request.
		    callback.onGotAddress(loc, key, address, sAddress);

	    }
	    
	}
	
}
