/*
 * Round-trips a string through englishHuffman, passing the original length so decode can drop
 * padding bits. The second test decodes a fixed byte array, so any change to the frequency table
 * or tree ordering that alters codes breaks it.
 */
package common;

import junit.framework.TestCase;

public class HuffmanTest extends TestCase {

    public void testHuffman() {
        String msg = "i am the walrus .,!@-_";

        byte[] encBytes = Huffman.englishHuffman.encode(msg);
        String m = Huffman.englishHuffman.decode(encBytes, msg.length());
        assertEquals(String.format("%s -> %s (%d vs %d bytes)\n", msg, m, msg.length(), encBytes.length), msg, m);
    }

    public void testHuffmanBackwardCompatible() {
        String msg = "i am the walrus .,!@-_";

        byte[] b = new byte[] { 'm', '>', 'k', 19, -85, -102, 7, -55, -86, -11, 'W', -86, -75, 81, -54, -71, 64 };

        assertEquals(msg, Huffman.englishHuffman.decode(b, msg.length()));

    }

}
