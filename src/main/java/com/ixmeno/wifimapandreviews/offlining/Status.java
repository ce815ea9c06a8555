/*
 * Holds one region download's state, file name, id, progress and DownloadManager reason code, and
 * turns that code into user-facing text. It implements Serializable, so a Status can be written
 * with Java serialization.
 */
package com.ixmeno.wifimapandreviews.offlining;

import android.app.DownloadManager;

import com.ixmeno.lib.exchange.common.CompatUtils;
import com.ixmeno.wifimapandreviews.R;
import com.ixmeno.wifimapandreviews.model.Region;

import java.io.Serializable;

public class Status implements Serializable {
    public Region.States status;
    public String filename;
    public long id;
    public int progress;
    public int reason;

    /**
     * Plain accessor for the public status field; callers can also read or write the field
     * directly.
     */
    public Region.States getState() {
        return status;
    }
    /**
     * Codes 1 to 4 are DownloadManager's PAUSED_WAITING_TO_RETRY, PAUSED_WAITING_FOR_NETWORK,
     * PAUSED_QUEUED_FOR_WIFI and PAUSED_UNKNOWN values written as literals. The ERROR_ constants
     * sit in a separate range starting at 1000, so no two cases clash. Any other code, such as 0,
     * gives an empty string.
     */
    public String getReasonText(){
        String descr;
        switch (reason) {
            case 1: descr = CompatUtils.getString(R.string.offline_update_paused_waiting_to_retry); break;
            case 2: descr = CompatUtils.getString(R.string.offline_update_paused_waiting_for_network); break;
            case 3: descr = CompatUtils.getString(R.string.offline_update_paused_queued_for_wifi); break;
            case 4: descr = CompatUtils.getString(R.string.offline_update_paused_unknown); break;
            case DownloadManager.ERROR_FILE_ERROR: descr = CompatUtils.getString(R.string.offline_update_fail_file_error); break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: descr = CompatUtils.getString(R.string.offline_update_fail_unhandled_http_code); break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR: descr = CompatUtils.getString(R.string.offline_update_fail_http_data_error); break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS: descr = CompatUtils.getString(R.string.offline_update_fail_too_many_redirects); break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE: descr = CompatUtils.getString(R.string.offline_update_fail_insufficient_space); break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND: descr = CompatUtils.getString(R.string.offline_update_fail_device_not_found); break;
            case DownloadManager.ERROR_CANNOT_RESUME: descr = CompatUtils.getString(R.string.offline_update_fail_cannot_resume); break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS: descr = CompatUtils.getString(R.string.offline_update_fail_file_already_exists); break;
            case DownloadManager.ERROR_UNKNOWN: descr = CompatUtils.getString(R.string.offline_update_fail_unknown); break;
            default: descr = "";
        }
        return descr;
    }
}
