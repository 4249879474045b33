/*
 * Implements the vendor's communication callbacks, where errors are only logged with their code
 * and message through AcDeviceControl's logger.
 */
package com.dornenex.pos;

import com.elvotro.protol.android.CommunicationListener;

final class MCommunicationListener implements CommunicationListener{
		@Override
		public void onTimeout() {
			
		}

		@Override
		public void onError(int code, String msg) {
			AcDeviceControl.logger.debug("易宝onError，code： " + code + " ,msg" + msg);
		}

		@Override
		public void onQueryIcRecord(int recordNum, String msg) {
		}

		@Override
		public void onShowMessage(String message) {}

		@Override
		public void onWaitingOper() {}

		@Override
		public void onWaitingcard() {}

		@Override
		public void onWaitingPin() {}

		@Override
		public void onRemoveCard(int errorcode, String msg) {}

		@Override
		public void onUploadOfflineTradeRecord(int cycIndex, String message) {}

		@Override
		public void onNfcSwipingcard() {}

		@Override
		public void onICWaitingOper() {}
	}
