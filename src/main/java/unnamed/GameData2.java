package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The sprite registry. A sprite resource is one entry of the /spr.idx + /spr.pkg archive, named
 * by its id in decimal: an ImageSpec stream followed by a SpriteData stream. Each resource is read
 * once and kept until reset or release drops it; names given to addFileName survive reset.
 */
public final class GameData2 {
	private static GameData2 instance;
	/** Resource name to ImageSpec. */
	public Hashtable specs = new Hashtable();
	/** Resource name to SpriteData. */
	private Hashtable frames = new Hashtable();
	/** Names kept by reset. */
	private Vector kept = new Vector();
	private PackageIndex archive;

	private GameData2() {
		archive = new PackageIndex("/spr.idx", "/spr.pkg");
	}

	public static GameData2 getInstance() {
		if (instance == null) {
			instance = new GameData2();
		}
		return instance;
	}

	/** Reads resource id unless it is loaded already; returns its name. */
	public final String register(short id) {
		String name = String.valueOf(id);
		if (specs.get(name) == null) {
			try {
				DataInputStream in = archive.openStream(name);
				ImageSpec spec = new ImageSpec();
				spec.readFrom(in);
				frames.put(name, new SpriteData(in));
				specs.put(name, spec);
			} catch (Exception e) {
			}
		}
		return name;
	}

	/** Gives the sprite resource id's frames and images. */
	public final void register(short id, SpriteAnimation sprite) {
		String name = register(id);
		SpriteData data = (SpriteData) frames.get(name);
		// A sprite that changes resource must load the new images.
		if (sprite.frames != data) {
			sprite.prepared = false;
		}
		sprite.frames = data;
		ImageSpec spec = (ImageSpec) specs.get(name);
		if (spec != null) {
			spec.prepare(sprite);
		}
	}

	public final ImageSpec getSpec(int id) {
		return (ImageSpec) specs.get(register((short) id));
	}

	public final ImageSpec get(String name) {
		return (ImageSpec) specs.get(name);
	}

	/** Drops the resource with this name. */
	public final void remove(Object name) {
		specs.remove(name);
		frames.remove(name);
	}

	/** Drops the resource that owns these frames, unless its name is kept. */
	public final void release(SpriteData data) {
		Enumeration e = frames.keys();
		while (e.hasMoreElements()) {
			Object name = e.nextElement();
			if (frames.get(name) == data && !kept.contains(name)) {
				remove(name);
				return;
			}
		}
	}

	public final void addFileName(String name) {
		kept.addElement(name);
	}

	public final void removeFileName(String name) {
		kept.removeElement(name);
	}

	/** Drops every resource whose name is not kept. */
	public static void reset() {
		GameData2 r = getInstance();
		Vector names = new Vector();
		Enumeration e = r.specs.keys();
		while (e.hasMoreElements()) {
			names.addElement(e.nextElement());
		}
		for (int i = 0; i < names.size(); i++) {
			if (!r.kept.contains(names.elementAt(i))) {
				r.remove(names.elementAt(i));
			}
		}
	}
}
