/*
 * Maps a mobile user to and from its SQLite row, storing the three capability flags as 1/0
 * integers. The id is read back from the row but never written, so it comes from the database.
 */
package pl.dortanex.mpos.android.dao;

import android.content.ContentValues;
import android.database.Cursor;

import pl.dortanex.mpos.model.MobileUser;

public class RowMapperMobileUser implements RowMapper<MobileUser> {
	
	@Override
	public ContentValues createContentValuesFromObject(MobileUser user) {
		final ContentValues values = new ContentValues();
		values.put("login", user.getUserLogin());
		values.put("merchantId", user.getMerchantId());
		values.put("paramVersion", user.getParamsVersion());
		values.put("canUseScanner", user.isScannerAvailable() ? 1 : 0);
		values.put("isBroker", user.isBroker() ? 1 : 0);
		values.put("canAcceptOwnPayments", user.isCanAcceptOwnPayments() ? 1 : 0);
		return values;	
	}

	@Override
	public MobileUser createObjectFromCursor(Cursor cursor) {
		// Flags are true only for exactly 1, so any other stored value, such as 2, reads as false.
		return MobileUser.builder()
				.id(cursor.getInt(cursor.getColumnIndex("id")))
				.userLogin(cursor.getString(cursor.getColumnIndex("login")))
				.merchantId(cursor.getString(cursor.getColumnIndex("merchantId")))
				.paramsVersion(cursor.getString(cursor.getColumnIndex("paramVersion")))
				.scannerAvailable(cursor.getInt(cursor.getColumnIndex("canUseScanner")) == 1)
				.isBroker(cursor.getInt(cursor.getColumnIndex("isBroker")) == 1)
				.canAcceptOwnPayments(cursor.getInt(cursor.getColumnIndex("canAcceptOwnPayments")) == 1)
				.build();
	}
	
	/**
	 * Produces values for the single defaultPinpadId column; a null deviceId stores SQL NULL
	 * there.
	 */
	public static ContentValues createContentValuesForDefaultDevice(Long deviceId) {
		final ContentValues values = new ContentValues();
		values.put("defaultPinpadId", deviceId);
		return values;
	}
}
