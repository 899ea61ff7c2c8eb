/*
 * Stand-in for the system's download service, on Robolectric's ShadowDownloadManager, which only
 * queues requests. complete() does what the service does with a queued request: fetches its URI
 * (from the sets portal stand-in, the only server there is here), writes the body to the request's
 * destination, marks it successful or failed, and broadcasts ACTION_DOWNLOAD_COMPLETE.
 * robolectric.properties installs it for the tests and the start.
 */
package stubs;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@Implements(DownloadManager.class)
public class DownloadService extends ShadowDownloadManager {

    // The service's download ids are row ids, which start at 1; Robolectric's start at 0
    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        if (id == 0) {
            remove(id);
            id = super.enqueue(request);
        }
        return id;
    }

    public static void complete(Context context, SetsPortal portal, long id) {
        DownloadService service = Shadow.extract(context.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowRequest request = Shadow.extract(service.getRequest(id));
        try (InputStream body = portal.open(request.getUri())) {
            Files.copy(body, new File(request.getDestination().getPath()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (IOException e) {
            request.setStatus(DownloadManager.STATUS_FAILED);
        }
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
}
