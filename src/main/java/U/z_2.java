package U;

import java.nio.ByteBuffer;

/** apksig's AndroidBinXmlParser.Chunk (package-private there): b() is getContents(). */
public abstract class z_2 {
    public abstract ByteBuffer b();
}
