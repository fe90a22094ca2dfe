package app.db2;

import android.content.Context;
import android.database.DatabaseUtils;

import androidx.annotation.NonNull;

import com.philips.cdp.dicommclient.networknode.NetworkNode;

import java.io.File;

import app.context.AppContextHolder;

public final class NetworkNodeStores {
	@NonNull
	public static NetworkNodeRepository createRepository(@NonNull AppContextHolder contextHolder) {
		NetworkNodeStore store = createStore(contextHolder);
		NetworkNodeRepository repository = new NetworkNodeRepository(store);
		// Migration runs only for a delegate store. The SQLite default already reads the old
		// database directly.
		if (!(store instanceof SqliteNetworkNodeStore)) {
			// 使用非 SQLite 存储时，将旧数据库迁移到新存储；旧数据库不存在时不做任何事
			migrateLegacyDatabase(repository, contextHolder.getContext());
		}
		return repository;
	}
	
	/**
	 * 获取相关存储实例，如果委托任务未实现则默认SQLite存储
	 */
	@NonNull
	private static NetworkNodeStore createStore(@NonNull AppContextHolder contextHolder) {
		NetworkNodeStore store = contextHolder.getDelegate();
		// A null delegate falls back to SQLite storage.
		return store != null ? store : new SqliteNetworkNodeStore(contextHolder.getContext());
	}
	
	/**
	 * 将早期使用不同仓库的数据迁移到新仓库（填充新数据源）
	 */
	private static void migrateLegacyDatabase(NetworkNodeRepository repository, @NonNull Context context) {
		final String DATABASE_NAME = "network_node.db";
		File legacyDatabaseFile = context.getDatabasePath(DATABASE_NAME);
		// loadAll logs errors instead of throwing, and save returns -1 on SQL errors. The file is
		// therefore deleted only when every row was read and saved; otherwise it is kept.
		if (legacyDatabaseFile.exists()) {
			SqliteNetworkNodeStore legacyStore = new SqliteNetworkNodeStore(context);
			long rows = DatabaseUtils.queryNumEntries(legacyStore.getReadableDatabase(), "network_node");
			int copied = 0;
			for (NetworkNode networkNode : new NetworkNodeRepository(legacyStore).loadAll()) {
				if (repository.save(networkNode) != -1) copied++;
			}
			if (copied == rows) legacyDatabaseFile.delete();
		}
	}
}
