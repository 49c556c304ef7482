/*
 * Uploads a local image file as the agent user's avatar and stores the raw HTTP response in the
 * runnable's response. The request supplies the file path and a square flag; the file is checked,
 * wrapped as an image/jpeg TypedFile and sent with the username taken from mAgent. A 403 on the
 * first attempt triggers a reconnect and one retry, while any other RetrofitError, or a failure on
 * the retry, is rethrown to the caller.
 */
package com.velrovia.standby_vanilla.runnables;

import android.widget.Toast;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.L;

import java.io.File;

import retrofit.RetrofitError;
import retrofit.mime.TypedFile;

public class UploadUserPhotoRunnable extends AgentRunnable<UploadUserPhotoRunnable.Request, UploadUserPhotoRunnable.Response> {
    public UploadUserPhotoRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Exception {
        int retryCount = 2;
        retrofit.client.Response uploadResponse = null;

        do {
            try {
                String fileLocation = mRequest.getFileLocation();
                boolean asSquare = mRequest.getAsSquare();

                L.v("Accessing temp file at location {0}", fileLocation);
                File targetFile = new File(fileLocation);

                // When this check fails, a short toast is shown through the service context and
                // the method returns without calling setData, so the response's getData() stays
                // null.
                if (targetFile.exists() || targetFile.isFile()) {
                    L.v("File .exists() and .isFile() are true. Location: {0}", fileLocation);
                } else {
                    L.w("could not write Bitmap to local File!");
                    Toast.makeText(mService, "An error occurred, please try again later", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The MIME type is fixed to image/jpeg whatever the file actually holds.
                TypedFile file = new TypedFile("image/jpeg", targetFile);

                L.v("Starting upload");
                uploadResponse = RestApi.getInstance().getStandByApi().uploadUserAvatar(mAgent.getUsername(), asSquare, file);
                // Setting retryCount to 0 makes the --retryCount check yield -1, so the loop is
                // left after a successful upload.
                retryCount = 0;

            } catch (RetrofitError t) {
                // retry once after reconnecting if the first attempt was rejected with a 403
                if (retryCount > 1 && t.getResponse() != null && t.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                } else {
                    // Trace: a first attempt rejected with 403 has retryCount 2, reconnects,
                    // decrements to 1 and loops; a second failure sees retryCount 1 and is
                    // rethrown, so setData below is skipped.
                    throw t;
                }
            }
        } while (--retryCount > 0);

        mResponse.setData(uploadResponse);
    }

    /**
     * The setters return this so calls can be chained; the file location must be set before
     * runAgent, because new File(null) throws a NullPointerException.
     */
    public static class Request extends AgentRequest {
        private String _fileLocation = null;
        private boolean _asSquare = false;

        public Request setFileLocation(String fileLocation) {
            _fileLocation = fileLocation;
            return this;
        }

        public String getFileLocation() {
            return _fileLocation;
        }

        public Request setAsSquare(boolean asSquare) {
            _asSquare = asSquare;
            return this;
        }

        public boolean getAsSquare() {
            return _asSquare;
        }
    }

    public static class Response extends AgentResponse {
        retrofit.client.Response mData = null;

        public void setData(retrofit.client.Response data) {
            mData = data;
        }

        public retrofit.client.Response getData() {
            return mData;
        }
    }
}
