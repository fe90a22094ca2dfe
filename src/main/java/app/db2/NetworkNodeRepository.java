/*
 * Maps NetworkNode objects to and from rows of a NetworkNodeStore. Loading reads each column by
 * name into a new node, and saving writes the same columns through ContentValues. Each public
 * operation catches its store errors and logs them, then returns an empty or partial list, 0 or -1
 * instead of throwing. Each one closes the store in a finally block but keeps using the same store
 * on later calls.
 */
package app.db2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import androidx.annotation.Nullable;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp.dicommclient.util.DICommLog;

import java.util.ArrayList;
import java.util.List;

public class NetworkNodeRepository {
	/**
	 * Backing store shared by every operation; it is closed at the end of each call but kept for
	 * the next one.
	 */
	private NetworkNodeStore store;
	
	NetworkNodeRepository(NetworkNodeStore store) {
		this.store = store;
	}
	
	/**
	 * Returns a list of all stored NetworkNodes in the database
	 *
	 * @return List of NetworkNode objects
	 */
	public List<NetworkNode> loadAll() {
		List<NetworkNode> networkNodes = new ArrayList<>();
		
		Cursor cursor = null;
		try {
			cursor = store.query(null, null);
			// A null or empty cursor yields an empty list; otherwise at least one row exists, so
			// moveToFirst lands on a real row.
			if (cursor == null || cursor.getCount() <= 0) {
				DICommLog.debug("DatabaseAir", "Empty network node table");
			} else {
				cursor.moveToFirst();
				do {
					String cppId = cursor.getString(cursor.getColumnIndex("cppid"));
					String macAddress = cursor.getString(cursor.getColumnIndex("mac_address"));
					long bootId = cursor.getLong(cursor.getColumnIndex("bootid"));
					String encryptionKey = cursor.getString(cursor.getColumnIndex("encryption_key"));
					String name = cursor.getString(cursor.getColumnIndex("dev_name"));
					String ssid = cursor.getString(cursor.getColumnIndex("lastknown_network"));
					int pairingState = cursor.getInt(cursor.getColumnIndex("is_paired"));
					// Unlike the other columns, a missing last_paired column throws here, and the
					// catch below then returns only the nodes read before this row.
					long lastPairedTime = cursor.getLong(cursor.getColumnIndexOrThrow("last_paired"));
					String ipAddress = cursor.getString(cursor.getColumnIndex("ip_address"));
					String deviceType = cursor.getString(cursor.getColumnIndex("device_type"));
					String modelId = cursor.getString(cursor.getColumnIndex("model_id"));
					String pin = cursor.getString(cursor.getColumnIndex("pin"));
					String clientId = cursor.getString(cursor.getColumnIndex("client_id"));
	                String clientSecret = cursor.getString(cursor.getColumnIndex("client_secret"));
  					String deviceId = cursor.getString(cursor.getColumnIndex("hsdpid"));
					// Only a stored 1 means HTTPS on; any other value leads to disableHttps below.
					boolean https = cursor.getInt(cursor.getColumnIndex("https")) == 1;

					NetworkNode loadedNode = new NetworkNode();
					loadedNode.setCppId(cppId);
					loadedNode.setMacAddress(macAddress);
					loadedNode.setBootId(bootId);
					loadedNode.setEncryptionKey(encryptionKey);
					loadedNode.setDeviceName(name);
					loadedNode.setNetworkSsid(ssid);
					// The stored integer is the enum ordinal written by save, converted back to a
					// PairingState here.
					loadedNode.setPairingState(NetworkNode.pairingStateFromOrdinal(pairingState));
					loadedNode.setLastPairedTime(lastPairedTime);
					loadedNode.setIpAddress(ipAddress);
					loadedNode.setDeviceType(deviceType);
					loadedNode.setModelId(modelId);
					loadedNode.setPin(pin);
					loadedNode.setClientSecret(clientSecret);
					loadedNode.setClientId(clientId);
					loadedNode.setHsdpId(deviceId);
					if (!https) loadedNode.disableHttps();

					networkNodes.add(loadedNode);
					DICommLog.info("DatabaseAir", "Loaded NetworkNode from db: " + loadedNode);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			// Any failure ends the loop, and the nodes already added are still returned.
			DICommLog.error("DatabaseAir", "Error: " + e.getMessage());
		} finally {
			// The cursor is closed before the store it came from.
			closeCursor(cursor);
			store.close();
		}

		return networkNodes;
	}

	/**
	 * Delete provided NetworkNodes from network node database
	 *  @param networkNode NetworkNode to remove
	 * @return Number of NetworkNode deleted
	 */
	public int delete(@Nullable NetworkNode networkNode) {
		int row = 0;

		try {
			// A null node throws NullPointerException here, which the catch below handles, so
			// delete returns 0.
			row = store.deleteByCppId(networkNode.getCppId());
			DICommLog.info("DatabaseAir", "Deleted NetworkNode from db: " + networkNode + "  (" + row + ")");
		} catch (SQLException | NullPointerException e) {
			DICommLog.error("DatabaseAir", "Error: " + e.getMessage());
		} finally {
			store.close();
		}

		return row;
	}

	/**
	 * Save provided NetworkNode into permanent storage
	 * @param networkNode Node to store
	 * @return Row id returned by the store, -1 on error
	 */
	public long save(NetworkNode networkNode) {
		// Returns before touching the store, so close is not called on this path.
		if (networkNode == null) {
			return -1;
		}

		// NOT_PAIRED is stored by default. Only save last paired time in case of paired nodes.
		if (networkNode.getPairingState() != NetworkNode.PairingState.PAIRED) {
			// Mutates the caller's node: every state other than PAIRED is rewritten to NOT_PAIRED
			// before storing.
			networkNode.setPairingState(NetworkNode.PairingState.NOT_PAIRED);
		}

		long row = -1;
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("cppid", networkNode.getCppId());
			contentValues.put("mac_address", networkNode.getMacAddress());
			contentValues.put("bootid", networkNode.getBootId());
			contentValues.put("encryption_key", networkNode.getEncryptionKey());
			contentValues.put("dev_name", networkNode.getDeviceName());
			contentValues.put("lastknown_network", networkNode.getNetworkSsid());
			contentValues.put("is_paired", networkNode.getPairingState().ordinal());

			// Unpaired nodes get -1; e.g. a NOT_PAIRED node with lastPairedTime 5000 is stored
			// with -1, and loadAll later gives it -1.
			if (networkNode.getPairingState() == NetworkNode.PairingState.PAIRED) {
				contentValues.put("last_paired", networkNode.getLastPairedTime());
			} else {
				contentValues.put("last_paired", -1L);
			}

			contentValues.put("ip_address", networkNode.getIpAddress());
			contentValues.put("device_type", networkNode.getDeviceType());
			contentValues.put("model_id", networkNode.getModelId());
			contentValues.put("https", networkNode.isHttps());
			contentValues.put("pin", networkNode.getPin());
            contentValues.put("client_secret", networkNode.getClientSecret());
            contentValues.put("client_id", networkNode.getClientId());
			contentValues.put("hsdpid", networkNode.getHsdpId());
			// row stays -1 if insert throws SQLException; other exceptions reach the caller after
			// the store is closed.
			row = store.insert(contentValues);
			DICommLog.info("DatabaseAir", "Saved NetworkNode in db: " + networkNode);
		} catch (SQLException e) {
			DICommLog.error("DatabaseAir", "Failed to save NetworkNode ,Error: " + e.getMessage());
		} finally {
			store.close();
		}
		return row;
	}

	/**
	 * Skips null and already closed cursors, so finally can call it whether or not query returned
	 * a cursor.
	 */
	private void closeCursor(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
