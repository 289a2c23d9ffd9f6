// Stand-in for the VOD SDK's downloader (no registry serves the SDK, and its VOD server can't be
// had): it reads each recording from <address>/<vodId>, where the system property
// gensee.vod.address gives a file: or http: address on this machine, one at a time on a worker
// thread, into the app's files folder, and keeps its list in a file there.
package com.gensee.download;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VodDownLoader {

	/** The system property that gives the address recordings are read from. */
	public static final String ADDRESS = "gensee.vod.address";

	public interface OnDownloadListener {

		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLPosition(String downLoadId, int percent);

		void onDLFinish(String downLoadId, String localPath);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int errorCode);
	}

	private final OnDownloadListener listener;

	private final File dir;

	private final File listFile;

	private final List<VodDownLoadEntity> list;

	private final LinkedList<VodDownLoadEntity> queue = new LinkedList<VodDownLoadEntity>();

	/** The entry the worker is downloading; set to null to make the worker drop it. */
	private VodDownLoadEntity running;

	private boolean autoDownloadNext;

	private boolean asked;

	private boolean released;

	private VodDownLoader(Context context, OnDownloadListener listener) {
		this.listener = listener;
		dir = new File(context.getFilesDir(), "vod");
		dir.mkdirs();
		listFile = new File(context.getFilesDir(), "vod.list");
		list = load();
		new Thread(this::work, "VodDownLoader").start();
	}

	/** The stand-in makes a new downloader each time; it does not use the third argument. */
	public static VodDownLoader instance(Context context, OnDownloadListener listener, String path) {
		return new VodDownLoader(context, listener);
	}

	public synchronized void setAutoDownloadNext(boolean autoDownloadNext) {
		this.autoDownloadNext = autoDownloadNext;
	}

	public synchronized List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<VodDownLoadEntity>(list);
	}

	/** 5: empty id, 1: already waiting or downloading, 6: no address set, 0: queued. */
	public synchronized int download(String vodId) {
		if (vodId == null || vodId.isEmpty()) {
			return 5;
		}
		VodDownLoadEntity entity = find(vodId);
		if (entity != null && (entity == running || queue.contains(entity))) {
			return 1;
		}
		String address = System.getProperty(ADDRESS);
		if (address == null || address.isEmpty()) {
			return 6;
		}
		if (entity == null) {
			entity = new VodDownLoadEntity(vodId);
			list.add(entity);
		}
		queue.add(entity);
		asked = true;
		set(entity, VodDownLoadStatus.WAIT);
		notifyAll();
		return 0;
	}

	public synchronized void stop(String vodId) {
		VodDownLoadEntity entity = find(vodId);
		if (entity != null && (entity == running || queue.remove(entity))) {
			if (entity == running) {
				running = null;
			}
			set(entity, VodDownLoadStatus.STOP);
			listener.onDLStop(vodId);
		}
	}

	public synchronized void delete(List<String> vodIds) {
		for (String vodId : vodIds) {
			stop(vodId);
			list.remove(find(vodId));
			new File(dir, vodId).delete();
		}
		save();
	}

	/** Ends the worker; statuses stay as they are, and the list stays in its file. */
	public synchronized void release() {
		released = true;
		running = null;
		notifyAll();
	}

	private void work() {
		while (true) {
			VodDownLoadEntity entity;
			synchronized (this) {
				while (!released && (queue.isEmpty() || !(autoDownloadNext || asked))) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (released) {
					return;
				}
				asked = false;
				entity = running = queue.poll();
			}
			fetch(entity);
		}
	}

	/** Each step first checks that the entry is still the running one, else drops it quietly. */
	private void fetch(VodDownLoadEntity entity) {
		String id = entity.downLoadId;
		File file = new File(dir, id);
		try {
			synchronized (this) {
				if (running != entity) {
					return;
				}
				set(entity, VodDownLoadStatus.BEGIN);
				listener.onDLPrepare(id);
			}
			URLConnection connection = new URL(System.getProperty(ADDRESS) + "/" + id).openConnection();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				synchronized (this) {
					if (running != entity) {
						return;
					}
					entity.nLength = connection.getContentLengthLong();
					set(entity, VodDownLoadStatus.START);
					listener.onDLStart(id);
				}
				byte[] buffer = new byte[8192];
				long done = 0;
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
					done += n;
					synchronized (this) {
						if (running != entity) {
							return;
						}
						int percent = entity.nLength > 0 ? (int) (done * 100 / entity.nLength) : 0;
						if (percent != entity.nPercent) {
							entity.nPercent = percent;
							listener.onDLPosition(id, percent);
						}
					}
				}
			}
			synchronized (this) {
				if (running != entity) {
					return;
				}
				running = null;
				entity.nPercent = 100;
				set(entity, VodDownLoadStatus.FINISH);
				listener.onDLFinish(id, file.getPath());
			}
		} catch (IOException e) {
			synchronized (this) {
				if (running != entity) {
					return;
				}
				running = null;
				set(entity, VodDownLoadStatus.FAILED);
				listener.onDLError(id, e instanceof FileNotFoundException ? 4 : 3);
			}
		}
	}

	private VodDownLoadEntity find(String vodId) {
		for (VodDownLoadEntity entity : list) {
			if (entity.downLoadId.equals(vodId)) {
				return entity;
			}
		}
		return null;
	}

	private void set(VodDownLoadEntity entity, VodDownLoadStatus status) {
		entity.nStatus = status.getStatus();
		save();
	}

	@SuppressWarnings("unchecked")
	private List<VodDownLoadEntity> load() {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(listFile))) {
			return (List<VodDownLoadEntity>) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			return new ArrayList<VodDownLoadEntity>();
		}
	}

	private void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(listFile))) {
			out.writeObject(list);
		} catch (IOException e) {
			Log.e("VodDownLoader", "download list not saved", e);
		}
	}
}
