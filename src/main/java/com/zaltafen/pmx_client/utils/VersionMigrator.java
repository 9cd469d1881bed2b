/*
 * Runs a one-time data migration on a background task. When the stored migration number is below
 * CURRENT_MIGRATION_NUMBER, the app's files folder is deleted. The current number is then stored,
 * so later runs skip the deletion.
 */
package com.zaltafen.pmx_client.utils;

import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.io.FileHelper;

public class VersionMigrator {

	/**
	 * Raising this value makes the folder deletion run once more on the next migration.
	 */
	public static final int CURRENT_MIGRATION_NUMBER = 1;

	public static void migrateInBackground(AutomatikInvokerTaskListener<Void> listener) {
		Utils.executeBackgroundTask(new AutomaticInvokerTask<Void>(listener){
			@Override
			protected Void doInBackground(Void... voids) {
				migrate();
				PreferencesHelper.setMigrationNumber(CURRENT_MIGRATION_NUMBER);
				return null;
			}
		});
	}

	private static void migrate() {
		if(PreferencesHelper.getMigrationNumber() < CURRENT_MIGRATION_NUMBER){
			FileHelper.deleteFile(FileHelper.getFilesFolderPath());
		}
	}
}
