/*
 * Reflection-based event dispatcher. Subclasses override the no-op methods whose names match Event
 * constants. When the class loads, each public method whose name equals an Event constant is
 * mapped to that constant. notifyEvent first offers the event to BaseApp.globalEvtHandler, then
 * calls the mapped method on every handler registered for that event, passing the caller's
 * arguments unchanged. Delivery runs immediately on the main thread, or is posted there from other
 * threads. Registration and notification all synchronize on the handlers map.
 */
package milo.android.app.base;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import milo.android.app.model.Comment;
import milo.android.app.model.DownloadInfo;
import milo.android.app.utils.Utils;

public class EventHandler {
	// 所有事件的类型在这里定义
	public enum Event {
		/**
		 * Each constant needs a public method below with exactly the same name; otherwise doNotify
		 * finds no callback and only logs a warning.
		 */
		onViewSizeChanged, 
		onConnChanged,
		
		//公共接口
		onVersionCheckedComplete,
		
		//下载接口
		onDownloadOK,
		onDownloadFailed,
		onDownloadProgress,
		onCacheClearOK,

		//评论
		onAddCommentOK
	}
	
	// 所有事件的处理函数在这里定义，方法名与事件名相同（通过反射查找）
	public void onViewSizeChanged(int newWidth, int newHeight,
			int oldWidth, int oldHeight) {
	}
	
	public void onConnChanged() {
	}
	
	public void onVersionCheckedComplete(boolean manual) {
	}
	
	public void onDownloadOK(DownloadInfo info, Object ret) {
	}
	
	public void onDownloadFailed(DownloadInfo info) {
	}
	
	public void onDownloadProgress(DownloadInfo info, int progress) {
	}
	
	public void onCacheClearOK() {
	}
	
	public void onAddCommentOK(Comment comment) {
	}
	
	
	
	
	// 全局静态变量
	private static Map<Event, Method> sMethods = new HashMap<Event, Method>();
	static {
		// getMethods includes inherited Object methods. Their names are not Event constants, so
		// valueOf throws and they are logged and skipped. If a handler name were overloaded, the
		// later one in getMethods order would win.
		Method[] ms = EventHandler.class.getMethods();
		for (Method m : ms) {
			String name = m.getName();
			try {
				Event evt = Event.valueOf(name);
				sMethods.put(evt, m);
				BaseLog.LOGD(String.format(
						"evtHandler: %s -> %s ",
					evt.name(),
					m.getName()));
			} catch (Exception e) {
				BaseLog.LOGW(String.format(
						"evtHandler %s: %s",
						m.getName(),
						e.toString()));
			}
		}
	}
	
	// 注册的回调方式
	private static Map<Event, HashSet<EventHandler>> handlers = 
			new HashMap<Event, HashSet<EventHandler>>();
	
	/**
	 * A null array or handler is ignored. A handler set is created the first time an event is
	 * registered. Being a HashSet, it keeps one entry per equal handler.
	 */
	public static void addEventHandler(Event evts[], EventHandler handler) {
		synchronized(handlers) {
			if (handler == null || evts == null) {
				return;
			}
			
			for (Event evt : evts) {
				HashSet<EventHandler> set = handlers.get(evt);
				if (set == null) {
					set = new HashSet<EventHandler>();
					handlers.put(evt, set);
				}
				set.add(handler);
			}
			
			// 输出handlers的个数
			boolean isRelease = Utils.isRelease();
			if(!isRelease) {
				int cnt = 0;
				// Logs a running total after each event's set, so the last line gives the overall
				// count.
				for(HashSet<EventHandler> vals : handlers.values()) {
					cnt += vals.size();
					BaseLog.LOGD("evt handlers+: " 
							+ cnt + " - "
							+ handlers.size());
				}
			}
		}
	}
	
	/**
	 * Sets stay in the map even when emptied. Removing from an event that was never registered
	 * only logs a warning.
	 */
	public static void removeEventHandler(Event evts[], EventHandler handler) {
		synchronized(handlers) {
			if (evts == null || handler == null) {
				return;
			}
			
			for (Event evt : evts) {
				Set<EventHandler> set = handlers.get(evt);
				if (set != null) {
					set.remove(handler);
				} else {
					BaseLog.LOGW("evt not in set: " + evt.name());
				}
			}
			
			// 输出handlers的个数
			boolean isRelease = Utils.isRelease();
			if(!isRelease) {
				int cnt = 0;
				for(HashSet<EventHandler> vals : handlers.values()) {
					cnt += vals.size();
					BaseLog.LOGD("evt handlers-: " 
							+ cnt + " - "
							+ handlers.size());
				}
			}
		}
	}
	
	/**
	 * Exceptions from the global hook are logged and delivery continues. The same paras array goes
	 * to the hook and to every handler method.
	 */
	public static void notifyEvent(Event evt, Object ...paras) {
		synchronized(handlers) {
			try {
				if (BaseApp.sInst.globalEvtHandler(evt, paras)) {
					BaseLog.LOGD(evt.name() + " hooked by global hander");
					return;
				}
			} catch(Throwable e) {
				BaseLog.LOGE(e);
			}
			
			Set<EventHandler> set = handlers.get(evt);
			if(set != null) {
				for (EventHandler handler : set) {
					if(handler != null) {
						doNotify(evt,handler, paras);
					}
				}
			}
		}
	}
	
	/**
	 * Looks up the method mapped at class load. If the caller is already on the main thread, the
	 * call runs synchronously; otherwise it is posted to BaseApp.gHandler, and the caller returns
	 * before the handler runs.
	 */
	private static void doNotify(
			final Event evt,
			final EventHandler handler,
			final Object ...args) {
		synchronized(sMethods) {
			final Method method = sMethods.get(evt);
			if (method == null) {
				BaseLog.LOGW("no such callback: " + evt.toString());
			} else {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						// Any exception from the handler, including an argument mismatch, is
						// logged to the exception file and not rethrown.
						try {
							long t1 = System.currentTimeMillis();
							method.invoke(handler, args);
							long t2 = System.currentTimeMillis();
							BaseLog.LOGD(String.format(
									"[evt: %d] %s",
									(t2-t1),
									evt.name()));
						} catch(Throwable t) {
							BaseLog.LOGE("bad evt: " + evt.name());
							BaseLog.LOGE(t);
						}
					}
					
				};
				
				long threadId = Thread.currentThread().getId();
				long mainId = BaseApp.sInst.getMainLooper().getThread().getId();
				if(threadId == mainId) {
					//在主线程中执行
					task.run();
				} else {
					//全部放到主线程中执行
					BaseApp.gHandler.post(task);
				}
			}
		}
	}

}
