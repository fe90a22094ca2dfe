/*
 * Collects chunks of unsigned byte values into a buffer and cuts complete frames from it. append
 * starts the buffer only with a chunk beginning 0x58, and replaces the buffer when a chunk is
 * itself a whole valid frame. extractFrames repeatedly cuts a prefix of the expected size: 128
 * when the value at index 1 is 20, 21, 22 or 32, otherwise 9. It keeps only prefixes that pass the
 * length, header, 0x0D end and XOR checks. Call append, then extractFrames; mArray carries
 * leftover data between calls.
 */
package ble;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FrameAssembler {
    private static String logTag = "FennoBexLeSDKPendingRes";

    /**
     * Holds unconsumed values. It is either empty or begins with 0x58, since a remainder without
     * that start is discarded.
     */
    private JSONArray mArray = new JSONArray();

    /**
     * An empty array makes getInt(-1) throw, which gives false.
     */
    private static boolean hasValidEnd(final JSONArray data) {
        try {
            return data.getInt(data.length() - 1) == 0x0D;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Only an exact length passes; both shorter and longer arrays give false. For example, command
     * 21 with 128 values passes, and command 5 with 10 values fails.
     */
    private static boolean hasValidLength(final JSONArray data) {
        try {
            if (isKnownCommand(data.getInt(1))) {
                if (data.length() == 128) {
                    return true;
                }

                return data.length() <= 128 ? false : false;
            } else {
                if (data.length() == 9) {
                    return true;
                }

                return data.length() <= 9 ? false : false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private static boolean hasValidHeader(final JSONArray data) {
        try {
            return data.getInt(0) == 0x58; // frame start marker
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * XORs indices 1 through length-3 and compares the result with the value at length-2, leaving
     * out the 0x58 header and the end value. Example with 9 values [0x58,1,2,3,0,0,0,0,0x0D]:
     * 1^2^3 = 0, which matches index 7.
     */
    public static boolean checksumMatches(final JSONArray data) throws JSONException {
        int checksum = data.getInt(data.length() - 2);
        int generatedChecksum = data.getInt(1);
        for (int i = 2; i < data.length() - 2; i++) {
            generatedChecksum ^= data.getInt(i);
        }

        return generatedChecksum == checksum;
    }

    private static boolean isValidFrame(final JSONArray data) {
        try {
            // Length is checked first, so arrays too short to index fail before the checksum is
            // read.
            if (hasValidLength(data) && hasValidHeader(data) && hasValidEnd(data) && checksumMatches(data)) {
                Log.i(logTag, "valid data : " + data.toString());

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * With exactly the expected length, the same array object is returned, not a copy. A longer
     * cache gives a copy of the first 128 or 9 values. A shorter cache, meaning the frame is still
     * incomplete, or any error gives an empty array.
     */
    public JSONArray extractFrame(JSONArray cache) {
        JSONArray extractData = new JSONArray();

        try {
            if (isKnownCommand(cache.getInt(1))) {
                if (cache.length() == 128) {
                    return cache;
                } else if (cache.length() > 128) {
                    for (int i = 0; i < 128; i++) {
                        extractData.put(cache.get(i));
                    }
                }
            } else {
                if (cache.length() == 9) {
                    return cache;
                } else if (cache.length() > 9) {
                    for (int i = 0; i < 9; i++) {
                        extractData.put(cache.get(i));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            extractData = new JSONArray();
        }

        return extractData;
    }

    public ArrayList<JSONArray> extractFrames() {
        ArrayList<JSONArray> data = new ArrayList<>();

        try {
            while (mArray.length() > 0) {
                JSONArray frame = extractFrame(mArray);
                // An empty result means not enough data yet, so the buffer is kept for the next
                // append.
                if (frame.length() > 0) {
                    if (isValidFrame(frame)) {
                        data.add(frame);
                    }

                    // Invalid frames are still consumed, so a bad frame does not block the ones
                    // after it.
                    if (frame.length() >= mArray.length()) {
                        mArray = new JSONArray();
                        Log.i(logTag, "mArray cleared:");
                        break;
                    } else {
                        //update mArray
                        JSONArray left = new JSONArray();
                        for (int i = frame.length(); i < mArray.length(); i++) {
                            left.put(mArray.get(i));
                        }
                        mArray = left;
                        Log.i(logTag, "mArray left:" + mArray.toString());
                        try {
                            // There is no search for the next header, so a remainder that does not
                            // start with 0x58 is thrown away.
                            if (!(mArray.getInt(0) == 0x58)) {
                                Log.i(logTag, "mArray left no correct starter clear it");
                                mArray = new JSONArray();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mArray = new JSONArray();
                        }
                    }
                } else {
                    Log.i(logTag, "mArray left no result:" + mArray.toString());
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * The first chunk must start with 0x58, or it is dropped. When the buffer is not empty, a
     * chunk that is a complete valid frame replaces the buffered partial data. Any other chunk is
     * appended as a continuation. Elements that are not ints are logged and skipped.
     */
    public void append(final JSONArray data) {
        Log.i(logTag, "onNewData: " + data.toString());

        //Check Validate of Data
        if (mArray.length() == 0) {//means first blob of data
            if (!hasValidHeader(data)) {
                Log.i(logTag, "onNewData: data not correct start when first blob");

                return;
            }
        } else {
            if (isValidFrame(data)) {
                Log.i(logTag, "onNewData: mArray no empty but we received a full blob");
                Log.i(logTag, "onNewData: current mArray: " + mArray.toString());
                mArray = new JSONArray();
            }
        }

        for (int i = 0; i < data.length(); i++) {
            try {
                mArray.put(data.getInt(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Commands whose frames are 128 long instead of 9.
    private static boolean isKnownCommand(int command) {
        return command == 20 ||
                command == 21 ||
                command == 22 ||
                command == 32;
    }
}
