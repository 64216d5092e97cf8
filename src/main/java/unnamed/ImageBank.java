/*
 * Singleton image store. On first getInstance it reads the /images.dat manifest into parallel
 * arrays of ids, paths and optional palette paths. getImage returns a cached image or finds the
 * entry's paths by id and decodes it: either a plain resource or one whose palette comes from a
 * second resource. Each image decoded without error is cached under its short id. The release
 * methods drop cache entries by id or by image identity.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ImageBank {
	// 图像元数据
	private int[] ids;
	private String[] paths;   // 图像路径
	private String[] palettePaths; // 附加资源路径（已加 "/" 前缀）

	// 缓存
	public ShortKeyMap cache = new ShortKeyMap(50);

	// ---- 单例 ----
	private static ImageBank instance;
	public static ImageBank getInstance() {
		if (instance == null) instance = new ImageBank();
		return instance;
	}

	private ImageBank() { load(); }

	// ---- 载入资源清单 ----
	private void load() {
		DataInputStream dis = null;
		try {
			dis = ResourceUtil.openDataStream("/images.dat");
			// Each record holds a short id, a UTF path and a UTF palette path; the count comes
			// first as a signed short.
			int count = dis.readShort();
			ids = new int[count];
			paths = new String[count];
			palettePaths = new String[count];

			for (int i = 0; i < count; i++) {
				String altPath = null;

				ids[i] = dis.readShort();
				paths[i] = dis.readUTF();

				// palettePaths[i] 空串 => null
				altPath = dis.readUTF();
				// An empty palette path is stored as null, so findPath yields null and getImage
				// takes the plain loadImage route.
				if (altPath != null && altPath.length() == 0) altPath = null;
				palettePaths[i] = (altPath == null) ? null : ("/" + altPath);
			}
		} catch (Exception e) {
			// ignore
		} finally {
			// If openDataStream failed, dis is still null; the resulting exception is swallowed
			// here.
			try { dis.close(); } catch (Exception e) { }
		}
	}

	// 根据原路径计算 fs 路径
	private static String toFsPath(String path) {
		StringBuffer sb = new StringBuffer();
		sb.append("/");
		// Drops the last three characters and appends "fs", so "ui/a.png" becomes "/ui/a.fs".
		sb.append(path.substring(0, path.length() - 3));
		sb.append("fs");
		return sb.toString();
	}

	// 读取单张图像（优先支持 caihong 特效）
	private static Image loadImage(String path) {
		String fsPath = toFsPath(path);

		// 特效：caihong.png + caihongH.png
		if (path.indexOf("caihong.png") != -1) {
			byte[] rgbData  = ResourceUtil.loadSecureResource(fsPath);
			Image base = Image.createImage(rgbData, 0, rgbData.length);

			byte[] alphaData  = ResourceUtil.loadSecureResource(toFsPath("caihongH.png"));
			Image alphaMask = Image.createImage(alphaData, 0, alphaData.length);

			int w = base.getWidth();
			int h = base.getHeight();
			int[] rgb = new int[w * h];
			base.getRGB(rgb, 0, w, 0, 0, w, h);
			int[] alpha = new int[w * h];
			alphaMask.getRGB(alpha, 0, w, 0, 0, w, h);

			// Fully transparent pixels stay as they are and opaque white becomes fully
			// transparent. Every other pixel takes its alpha from the low byte of the mask pixel
			// at the same index. The mask is read at the base's size, so it must be at least that
			// large.
			for (int i = 0, len = rgb.length; i < len; i++) {
				if (rgb[i] >> 24 == 0) continue;
				if (rgb[i] == 0xFFFFFFFF) {
					rgb[i] &= 0x00FFFFFF;
				} else {
					rgb[i] &= 0x00FFFFFF;
					rgb[i] |= (alpha[i] & 0xFF) << 24;
				}
			}
			return Image.createRGBImage(rgb, w, h, true);
		}

		// 普通路径
		byte[] data  = ResourceUtil.loadSecureResource(fsPath);
		return Image.createImage(data, 0, data.length);
	}

	// 提取：将 alpha mask 应用到 base
	private static Image applyAlphaMask(Image base, Image alphaMask) {
		int w = base.getWidth();
		int h = base.getHeight();
		int[] rgb = new int[w * h];
		base.getRGB(rgb, 0, w, 0, 0, w, h);
		int[] alpha = new int[w * h];
		alphaMask.getRGB(alpha, 0, w, 0, 0, w, h);

		for (int i = 0, len = rgb.length; i < len; i++) {
			if (rgb[i] >> 24 == 0) continue;
			if (rgb[i] == 0xFFFFFFFF) {
				rgb[i] &= 0x00FFFFFF;
			} else {
				rgb[i] &= 0x00FFFFFF;
				rgb[i] |= (alpha[i] & 0xFF) << 24;
			}
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	public final void clearCache() { cache.clear(); }

	/** 释放指定 id 列表的缓存 */
	public final void releaseAll(short[] ids) {
		for (int i = 0, len = ids.length; i < len; i++) {
			cache.remove(ids[i]);
		}
	}

	/** 按对象释放缓存 */
	public final void releaseImages(Image[] images) {
		for (int i = 0; i < images.length; i++) {
			releaseImage(images[i]);
		}
	}

	public final void releaseImage(Image image) {
		int size = cache.size;
		for(int i=0; i<size; ++i) {
			Image cached = (Image)cache.valueAt(i);
			if (cached == image) {
				// After a removal, size is read again and i steps back, so the same index is
				// checked again before moving on.
				releaseById(cache.keyAt((short)i)); // 变量 size 将在循环中重新求值
				size = cache.size;
				i--;
			}
		}
	}

	/** 仅释放单个 */
	public final void releaseById(short id) { cache.remove(id); }

	private static byte[] readBytes(String src) {
		try { return ResourceUtil.loadSecureResource(toFsPath(src)); }
		catch (Exception e) { return null; }
	}

	/** 获取图像（带缓存 & 透明处理） */
	public final Image getImage(short id) {
		Image result;

		// 先命中缓存
		if ((result = (Image)cache.get(id)) != null) {
			return result;
		}

		String path   = findPath(paths,  id);
		String palettePath = findPath(palettePaths, id);

		// Ids missing from the manifest give null, and nothing is cached.
		if (path == null) return null;

		try {
			if (palettePath == null) {
				result = loadImage(path);
			} else {
				result = ResourceUtil.embedPaletteImage(readBytes(path), ResourceUtil.loadResourceBytes(palettePath));
			}
			cache.put(id, result);
			return result;
		} catch (Exception e) {
			// If decoding or caching throws, the plain loader is tried instead, and its result is
			// returned without being cached.
			result = loadImage(path);
		}
		return result;
	}

	/** 应用带透明 mask 的图像 */
	private Image loadImagePair(String src, String alphaSrc) {
		return ResourceUtil.embedPaletteImage(readBytes(src), ResourceUtil.loadResourceBytes(alphaSrc));
	}

	/** 获取原始字节数组 */
	public final byte[] getBytes(int id) {
		String path = findPath(paths, id);
		if (path == null) return null;
		return ResourceUtil.loadSecureResource(toFsPath(path));
	}

	// 二分查找（同时检查两端）
	private String findPath(String[] pathArray, int target) {
		// Each round tests both ends and the midpoint, then narrows to one half. This needs ids
		// sorted ascending. Example ids {3,7,9,12}, target 9: the ends are 3 and 12 and the
		// midpoint is 7, which is below 9, so i becomes 2 and ids[2] matches.
		for (int i = 0, j = ids.length-1; i <= j; ) {
			if (ids[i] == target) return pathArray[i];
			if (ids[j] == target) return pathArray[j];
			int mid = (i + j) >> 1;
			if (ids[mid] == target) return pathArray[mid];
			if (ids[mid] >  target) j = mid - 1;
			else                    i = mid + 1;
		}
		return null;
	}
}
