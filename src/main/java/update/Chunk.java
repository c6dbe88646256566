package update;

import java.nio.ByteBuffer;

/** apksig's AndroidBinXmlParser.Chunk (package-private there): b() is getContents(). */
public abstract class Chunk {
    public abstract ByteBuffer b();
}
