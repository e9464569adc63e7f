/*
 * Callback for one pending Amazon request, given itself so it can re-register.
 */
package jp.co.gu3.purchasekit.services.amazon;

import com.amazon.device.iap.model.RequestId;

interface Task {
	void exec(Task task, RequestId id, Object response);
}
