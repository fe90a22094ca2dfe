/*
 * Groups the probes of one named set and runs them concurrently as AsyncTasks on a caller-supplied
 * executor. Checks whose type is tcp_connect open a socket to host and port, and all others send
 * an HTTP GET to the url. Each task writes 3 on success or 2 on failure into its check's status in
 * onPostExecute. onCheckDone then counts the result and notifies the listener once every check has
 * reported. cancelChecks stops unfinished tasks and drops the listener, while getOverallStatus and
 * hasFailedCheck summarise the statuses.
 */
package com.galrilor.airindex.bean;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.BackendRedirect;

public class NetworkCheckSet {
    public String name;
    public ArrayList<NetworkCheck> checks = new ArrayList<>();
    /**
     * Handles of started tasks, kept so cancelChecks can stop them; runChecks only appends and
     * cancelChecks empties the list.
     */
    private ArrayList<AsyncTask> tasks = new ArrayList<>();
    /**
     * Reset by runChecks and incremented from onPostExecute, which AsyncTask runs on the main
     * thread, so updates do not race each other.
     */
    private int completedCount;
    private CheckListener listener;

    public NetworkCheckSet() {}
    
    /**
     * Builds one NetworkCheck per object in the check array. A missing array leaves checks empty,
     * and a non-object entry makes getJSONObject throw JSONException.
     */
    public NetworkCheckSet(JSONObject object) throws JSONException {
        this.name = object.optString("name");
        JSONArray array = object.optJSONArray("check");
        if (array != null) {
            int len = array.length();
            if (len != 0) {
                for (int ii = 0; ii < len; ++ii) {
                    JSONObject newCheckJson = array.getJSONObject(ii);
                    checks.add(new NetworkCheck(newCheckJson));
                }
            }
        }
    }

    private void onCheckDone(NetworkCheck check) {
        completedCount++;
        // Equality means the listener fires once per run when the last result arrives; with no
        // checks no task runs, so it is never called.
        if (completedCount == checks.size()) {
            if (listener != null) {
                listener.onChecksFinished(this);
            }
        }
    }

    /**
     * Looks only at the first check whose status is not 3. It returns 1 if that check is still 0
     * or 1, and 2 if it failed. It returns 3 only when every check succeeded or the list is empty.
     * Example: statuses [3, 2, 1] give 2, while [1, 2] give 1.
     */
    public int getOverallStatus() {
        for (NetworkCheck check: checks)  {
            if (check.status == 1 || check.status == 0) return 1;
            if (check.status == 2) return 2;
        }
        return 3;
    }

    public boolean hasFailedCheck() {
        for (NetworkCheck check: checks) {
            if (check.status == 2) return true;
        }
        return false;
    }

    /**
     * AsyncTask requires executeOnExecutor to be called on the main thread. A null listener only
     * means the finish is not reported.
     */
    public void runChecks(ExecutorService executor, CheckListener listener) {
        completedCount = 0;
        this.listener = listener;

        for (NetworkCheck check: checks) {
            AsyncTask task;
            // Any other type, including a missing one, is probed over HTTP.
            if ("tcp_connect".equals(check.type)) {
                task = new TcpCheckTask(check).executeOnExecutor(executor);

            } else {
                task = new HttpCheckTask(check).executeOnExecutor(executor);
            }
            tasks.add(task);
        }
    }

    public void cancelChecks() {
        for (AsyncTask task: tasks) {
            if (task == null) continue;
            if (task.isCancelled()) continue;
            // A cancelled task gets onCancelled instead of onPostExecute, so its check keeps its
            // old status and is never counted toward completion.
            if (task.getStatus() == AsyncTask.Status.FINISHED) continue;
            task.cancel(true);
        }
        tasks.clear();
        // Cleared so that a task finishing after this point cannot reach the old listener.
        listener = null;
    }

    public interface CheckListener {
        void onChecksFinished(NetworkCheckSet checkSet);
    }

    private class HttpCheckTask extends AsyncTask<Void, Void, Boolean> {
        private NetworkCheck check;

        public HttpCheckTask(NetworkCheck check) {
            this.check = check;
        }

        @Override protected Boolean doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                // Sent where the app's backend setting points, as the app's other requests.
                URL url = new URL(BackendRedirect.redirect(check.url));
                connection = (HttpURLConnection) url.openConnection();
                // This 5 s limit covers the connect step and each read of the response.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.setDoOutput(false);
                connection.setRequestProperty("Connection", "close");
                connection.connect();
                // Success means the decimal code starts with 20, so 200 to 209 pass while 210 or
                // 301 fail. Any exception, such as a timeout or a malformed URL, counts as
                // failure.
                return String.valueOf(connection.getResponseCode()).startsWith("20");

            } catch (Exception e) {
                e.printStackTrace();
                return false;

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override protected void onPostExecute(Boolean result) {
            // Runs on the main thread once the background probe has returned.
            check.status = result ? 3 : 2;
            onCheckDone(check);
        }
    }

    private class TcpCheckTask extends AsyncTask<Void, Void, Boolean> {
        private NetworkCheck check;

        public TcpCheckTask(NetworkCheck check) {
            this.check = check;
        }

        @Override protected Boolean doInBackground(Void... params) {
            Socket socket = null;
            try {
                // Name lookup runs on the worker thread and is not bounded by the 5000 ms connect
                // timeout below.
                InetAddress address = InetAddress.getByName(check.host);
                if (address == null) return false;
                socket = new Socket();
                InetSocketAddress remoteAddress = new InetSocketAddress(address, check.port);
                socket.connect(remoteAddress, 5000);  // The timeout value to be used in milliseconds
                // A connect that returns without throwing leaves the socket connected, so failures
                // surface only through the exception path.
                return socket.isConnected();

            } catch (Exception e) {
                e.printStackTrace();
                return false;

            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override protected void onPostExecute(Boolean isConnected) {
            check.status = isConnected ? 3 : 2;
            onCheckDone(check);
        }
    }
}
