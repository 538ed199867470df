/*
 * Builds display objects and texture-region lists from a tree of SpriteNode records, whose region
 * coordinates point into a single atlas texture. The constructor walks every node below the root
 * and indexes, by name, each node whose symbol attribute parses as true. buildDisplayObject and
 * getTextures look nodes up in that index, while getRootDisplay builds the whole tree from the
 * root once and caches it. buildDisplayNode picks an image, a movie clip or a recursive container
 * from the node's type string. dispose empties the index and disposes the atlas, after which the
 * lookups log an error and return null.
 */
package rs.lib.sprite;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.RsDebug;
import rs.lib.gl.Container;
import rs.lib.gl.DisplayObject;
import rs.lib.gl.Image;
import rs.lib.gl.MovieClip;
import rs.lib.gl.Rectangle;
import rs.lib.gl.Texture;
import rs.lib.gl.TextureRegion;
import rs.lib.sprite.data.RegionNode;
import rs.lib.sprite.data.SpriteNode;
import rs.lib.util.RsUtil;

public class SpriteTree {
	private Container rootDisplay;
	private SpriteNode rootNode;
    private Texture atlas;
	public float scale = 1;
	private boolean disposed;

	// nodes flagged as symbols, by node name
	private HashMap<String, SpriteNode> nodesByName;

	/**
	 * @param atlas texture holding all regions of the tree
	 * @param rootNode root node of the tree
     */
	public SpriteTree(Texture atlas, SpriteNode rootNode) {
		this.rootNode = rootNode;
		this.atlas = atlas;
		nodesByName = new HashMap<String, SpriteNode>();
		// The root node itself is never registered, even if it is flagged as a symbol; only its
		// descendants are.
		for (int i = 0; i < rootNode.childrenLength(); i++) {
			registerNode(rootNode.children(i));
		}
	}

    public void dispose() {
		disposed = true;
        if(nodesByName != null) {
            nodesByName.clear();
			nodesByName = null;
        }

		rootDisplay = null;

		// Every region built by this tree refers to this atlas, so disposing it affects objects
		// built earlier. Call dispose at most once, since the atlas reference is nulled just
		// below.
		atlas.dispose();
        atlas = null;
    }

	/**
	 * Registration is post-order: children are registered before their parent. If names repeat,
	 * the node registered last wins. Boolean.parseBoolean accepts "true" in any case; null or any
	 * other text means the node is not registered.
	 */
	private void registerNode(SpriteNode node) {
		int count = node.childrenLength();
		for (int i = 0; i < count; i++) {
			registerNode(node.children(i));
		}
		if (Boolean.parseBoolean(node.symbol())) {
			nodesByName.put(node.name(), node);
		}
	}

	public DisplayObject buildDisplayObject(String name) {
		if(nodesByName == null) {
			RsDebug.error("mySymbolNameToNode is null");
			return null;
		}
		SpriteNode node = nodesByName.get(name);

		if(node == null) {
			RsDebug.error("SpriteTree.buildDobForKey(), node not found, key=" + name);
			return null;
		}

		// Each call builds a fresh display object; unlike getRootDisplay, nothing is cached.
		return buildDisplayNode(node);
	}

	public TextureRegion[] getTextures(String name) {
		if(nodesByName == null) {
			RsDebug.error("buildTexturesForKey(), mySymbolNameToNode is null");
			return null;
		}

		SpriteNode node = nodesByName.get(name);

		if(node == null) {
			RsDebug.error("SpriteTree.buildTexturesForKey(), node not found, key=" + name);
			return null;
		}

		ArrayList<TextureRegion> result = buildTexturesForNode(node);
		// The array holds one region when the node has no frames, otherwise one region per frame
		// in frame order.
		return result.toArray(new TextureRegion[result.size()]);
	}

	public Container getRootDisplay() {
		if(rootDisplay == null) {
			// The cast requires the root to build as a Container, so the root's type must not be
			// "image" or "movieClip".
			rootDisplay = (Container)buildDisplayNode(rootNode);
		}
		return rootDisplay;
	}

	/**
	 * Node attributes are strings; each coordinate is parsed into atlas coordinates for the
	 * region.
	 */
	private TextureRegion toTextureRegion(RegionNode texNode) {
		float x = RsUtil.parseFloat(texNode.x());
		float y = RsUtil.parseFloat(texNode.y());
		float width = RsUtil.parseFloat(texNode.width());
		float height = RsUtil.parseFloat(texNode.height());
		return new TextureRegion(atlas, new Rectangle(x, y, width, height));
	}

	private Image buildImage(SpriteNode node) {
		if(node == null) {
			RsDebug.error("SpriteTree.buildImage(), node missing");
			return null;
		}

		if(node.region() == null) {
			RsDebug.error("SpriteTreeLoadTask.buildImage(), \"region\" node missing, skipped");
			return null;
		}

		TextureRegion textureRegion = toTextureRegion(node.region());
		Image image = new Image(textureRegion);
		image.name = null;
		if(node.name() != null) image.name = node.name();
		image.setX(RsUtil.parseFloat(node.x()));
		image.setY(RsUtil.parseFloat(node.y()));

		// A pivot value that parses to NaN is ignored, so the object keeps its default pivot.
		if(node.pivotX() != null) {
			float px = RsUtil.parseFloat(node.pivotX());
			if(!Float.isNaN(px)) image.setPivotX(px);
		}
		if(node.pivotY() != null) {
			float py = RsUtil.parseFloat(node.pivotY());
			if(!Float.isNaN(py)) image.setPivotY(py);
		}

		return image;
	}

	private DisplayObject buildDisplayNode(SpriteNode node) {
		// A missing or unrecognised type falls through to a container. Only containers read the
		// rotation attribute.
		if(node.type() != null) {
			String type = node.type();
			if ("image".equals(type)) {
				return buildImage(node);
			} else if ("movieClip".equals(type)) {
				return buildMovieClip(node);
			}
		}

		Container container = new Container();
		container.name = null;

		if(node.name() != null) container.name = node.name();
		// y is set only when x is present; a node with y but no x keeps the default position.
		if(node.x() != null) {
			container.setX(RsUtil.parseFloat(node.x()));
			container.setY(RsUtil.parseFloat(node.y()));
		}

		if(node.pivotX() != null) {
			float px = RsUtil.parseFloat(node.pivotX());
			if(!Float.isNaN(px)) container.setPivotX(px);
		}
		if(node.pivotY() != null) {
			float py = RsUtil.parseFloat(node.pivotY());
			if(!Float.isNaN(py)) container.setPivotY(py);
		}
		if(node.rotation() != null) {
			float rotation = RsUtil.parseFloat(node.rotation());
			if(!Float.isNaN(rotation)) container.setRotation(rotation);
		}

		int count = node.childrenLength();
		if(count > 0) {
			for (int i = 0; i < count; i++) {
				SpriteNode childNode = node.children(i);
				// Any non-null symbol value excludes the child, including "false". A node with
				// symbol "false" is therefore neither registered by registerNode nor built into
				// the display tree.
				if(childNode.symbol() != null) continue; // symbol nodes are not part of the display tree
				DisplayObject objChild = buildDisplayNode(childNode);
				// An image child without a region comes back null and is left out, and its
				// siblings are still added.
				if(objChild == null) continue;

				container.addChild(objChild);
			}
		}

		return container;
	}

	private MovieClip buildMovieClip(SpriteNode node) {
		if(node == null) {
			RsDebug.error("SpriteTree.buildMovieClip(), node missing");
			return null;
		}

		ArrayList<TextureRegion> list = buildTexturesForNode(node);
		TextureRegion[] array = list.toArray(new TextureRegion[list.size()]);
		MovieClip mc = new MovieClip(array);
		// Assigned directly, so the clip's name is null when the node has none.
		mc.name = node.name();

		mc.setX(RsUtil.parseFloat(node.x()));
		mc.setY(RsUtil.parseFloat(node.y()));

		if(node.pivotX() != null) {
			float px = RsUtil.parseFloat(node.pivotX());
			if(!Float.isNaN(px)) mc.setPivotX(px);
		}
		if(node.pivotY() != null) {
			float py = RsUtil.parseFloat(node.pivotY());
			if(!Float.isNaN(py)) mc.setPivotY(py);
		}

		return mc;
	}

	private ArrayList<TextureRegion> buildTexturesForNode(SpriteNode node) {
		if(node == null) {
			RsDebug.error("SpriteTree.buildTexturesForNode(), node missing");
			return null;
		}
		ArrayList<TextureRegion> result = new ArrayList<TextureRegion>();
		int count = node.framesLength();
		// With no frames, the node's single region becomes a one-frame list. This is how
		// getTextures serves plain image symbols.
		if(count == 0) {
			RegionNode texNode = node.region();
			float x = RsUtil.parseFloat(texNode.x());
			float y = RsUtil.parseFloat(texNode.y());
			float width = RsUtil.parseFloat(texNode.width());
			float height = RsUtil.parseFloat(texNode.height());
			result.add(new TextureRegion(atlas, new Rectangle(x, y, width, height)));
		} else {
			for(int i = 0; i < count; i++) {
				RegionNode texNode = node.frames(i);
				float x = RsUtil.parseFloat(texNode.x());
				float y = RsUtil.parseFloat(texNode.y());
				float width = RsUtil.parseFloat(texNode.width());
				float height = RsUtil.parseFloat(texNode.height());
				result.add(new TextureRegion(atlas, new Rectangle(x, y, width, height)));
			}
		}

		return result;
	}

    public Texture getAtlas() {
        return atlas;
    }
}
