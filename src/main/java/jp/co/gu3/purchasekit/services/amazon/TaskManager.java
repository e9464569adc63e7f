/*
 * Pairs pending Amazon request ids with Task callbacks in one static list; exec finds the first
 * entry with a matching id and runs its task once.
 */
package jp.co.gu3.purchasekit.services.amazon;

import com.amazon.device.iap.model.RequestId;

import java.util.ArrayList;

class TaskManager {
	static ArrayList<Item> items = new ArrayList<Item>();
	static class Item {
		RequestId requestId;
		Task task;
		public Item(RequestId id, Task task) {
			this.requestId = id;
			this.task = task;
		}
	}
	public static void add(RequestId id, Task task) {
		items.add(new Item(id, task));
	}
	
	public static void exec(RequestId id, Object response) throws Exception {
		for (int i = 0; i < items.size(); i++) {
			final Item item = items.get(i);
			if (item.requestId.equals(id)) {
				// Removing the entry before running it lets the task re-add itself under a new
				// request id, as the paged purchase-update query does.
				items.remove(item);
				item.task.exec(item.task, id, response);
				return;
			}
		}
		throw new Exception("Not found task: requestId = " + id.toString());
	}
}
