package common;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import tiny.Empty;

/**
 * Huffman code over characters. encode packs the bit codes into bytes padded with zeros, and
 * decode needs the original length to drop the padding.
 */
public class Huffman {

    private static final Map<Character, Integer> englishFreqData;
    public static final Huffman englishHuffman;

    static {
        // Lowercase counts are divided by 1000, and uppercase gets a twentieth of that. Example:
        // 'e' 390395169 becomes 390395 and 'E' becomes 19519. Only the characters listed here can
        // be encoded; digits cannot. Any change to a weight changes the codes and makes existing
        // encoded bytes undecodable.
        Map<Character, Integer> table = Empty.hashMap();

        Map<Character, Integer> baseFreqs = Empty.hashMap();
        baseFreqs.put('e', 390395169);
        baseFreqs.put('t', 282039486);
        baseFreqs.put('a', 248362256);
        baseFreqs.put('o', 235661502);
        baseFreqs.put('i', 214822972);
        baseFreqs.put('n', 214319386);
        baseFreqs.put('s', 196844692);
        baseFreqs.put('h', 193607737);
        baseFreqs.put('r', 184990759);
        baseFreqs.put('d', 134044565);
        baseFreqs.put('l', 125951672);
        baseFreqs.put('u', 88219598);
        baseFreqs.put('c', 79962026);
        baseFreqs.put('m', 79502870);
        baseFreqs.put('f', 72967175);
        baseFreqs.put('w', 69069021);
        baseFreqs.put('g', 61549736);
        baseFreqs.put('y', 59010696);
        baseFreqs.put('p', 55746578);
        baseFreqs.put('b', 47673928);
        baseFreqs.put('v', 30476191);
        baseFreqs.put('k', 22969448);
        baseFreqs.put('x', 5574077);
        baseFreqs.put('j', 4507165);
        baseFreqs.put('q', 3649838);
        baseFreqs.put('z', 2456495);

        for (Map.Entry<Character, Integer> entry : baseFreqs.entrySet()) {
            char c = entry.getKey();
            int scaled = entry.getValue() / 1000;
            table.put(c, scaled);
            table.put(Character.toUpperCase(c), scaled / 20);
        }

        table.put(' ', 620875);
        table.put('.', 2100);
        table.put(',', 2000);
        table.put('!', 1900);
        table.put('@', 1800);
        table.put('-', 1700);
        table.put('_', 1600);
        table.put('*', 1500);
        table.put('(', 1400);
        table.put(')', 1300);
        englishFreqData = Collections.unmodifiableMap(table);
        englishHuffman = new Huffman(englishFreqData);
    }

    private final Map<Character, String> huffEncodeTable;
    private final Map<String, Character> huffDecodeTable;

    /**
     * The root is the single tree left after merging. An empty table leaves no tree, and first()
     * then throws NoSuchElementException.
     */
    public Huffman(Map<Character, Integer> freqTable) {
        huffEncodeTable = buildHuffEncodeTable(buildHuffTree(freqTable).first());
        huffDecodeTable = buildHuffDecodeTable(huffEncodeTable);
    }

    /**
     * Encode a raw string using the encoding scheme constructed by this
     * Huffman map.
     * 
     * @param rawData
     *            String to be encoded. This string must consist only of
     *            characters supported by this Huffman map.
     * @return The encoded string. Note that since the encoding is
     *         variable width, there may be some extra padding of up to
     *         seven bits. Thus, the encoding provided by this method
     *         needs to be decoded by the {@code decode(byte[],
     *         int)} method, which requires the input string length.
     */
    public byte[] encode(String rawData) {
        if (!canEncode(rawData)) {
            throw new IllegalArgumentException("Illegal characters in string " + rawData);
        }
        String bitString = encodeToString(rawData);
        byte[] b = encodeStringToBits(bitString);
        return b;
    }

    /**
     * True for the empty string.
     */
    public boolean canEncode(String s) {
        for (char c : s.toCharArray()) {
            if (!huffEncodeTable.containsKey(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Used to build up the frequency table from which a Huffman coding
     * scheme can be constructed. TODO: Currently this handles case, but
     * maybe we should down case since most people don't capitalize anyways.
     * 
     * @param corpus
     *            The raw text from which to create the Huffman coding
     *            scheme's frequency table.
     * @return A map with each distinct character contained in {@code
     *         corpus} mapped to its occurrence count.
     */
    public static Map<Character, Integer> createFreqData(String corpus) {
        // Counts are case-sensitive. An empty corpus gives an empty map, which the constructor
        // cannot build a code from.
        Map<Character, Integer> cnt = Empty.hashMap();

        for (int i = 0; i < corpus.length(); i++) {

            char key = corpus.charAt(i);

            if (cnt.containsKey(key)) {
                int val = cnt.get(key);
                val++;
                cnt.put(key, val);
            } else {
                cnt.put(key, 1);
            }
        }
        return cnt;
    }

    private static TreeSet<HuffTree> buildHuffTree(Map<Character, Integer> freqData) {
        return createHuffTree(createLeaves(freqData));
    }

    private static TreeSet<HuffTree> createLeaves(Map<Character, Integer> freqData) {
        TreeSet<HuffTree> theTree = new TreeSet<HuffTree>();

        for (Map.Entry<Character, Integer> me : freqData.entrySet()) {
            theTree.add(new HuffLeaf(me.getKey(), me.getValue()));
        }

        return theTree;
    }

    private static class HuffLeaf extends HuffTree {

        private int value;

        public HuffLeaf(int value, int frequency) {
            this.value = value;
            this.frequency = frequency;
            // Ties on frequency are broken by character value. This makes the code independent of
            // map iteration order. It also keeps the TreeSet from dropping a leaf that would
            // compare equal to another.
            this.order = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * This algorithm is nifty. It creates a TreeSet of all the
     * characters and their frequencies as nodes. The tree set is sorted,
     * so by removing the first and second items and placing them as the
     * children of a new node, the data will all eventually get put
     * together, and in a way where the least commonly occurring
     * characters are on the lowest parts of the tree.
     */
    private static TreeSet<HuffTree> createHuffTree(TreeSet<HuffTree> theTree) {
        // Each round replaces the two smallest trees with one, so n leaves take n-1 rounds.
        while (true) {
            if (theTree.size() > 1) {
                HuffTree left = theTree.first();
                theTree.remove(left);

                HuffTree right = theTree.first();
                theTree.remove(right);

                // left is the smaller by (frequency, order), so it gets bit 0.
                HuffNode tempNode = new HuffNode((left.getFrequency() + right.getFrequency()), left, right);
                theTree.add(tempNode);

            } else
                return theTree;
        }

    }

    private abstract static class HuffTree implements Comparable {
        int frequency;
        int order;

        public int getFrequency() {
            return frequency;
        }

        @Override
        public int compareTo(Object obj) {
            HuffTree theTree = (HuffTree) obj;
            if (frequency == theTree.frequency)
                return order - theTree.order;
            return frequency - theTree.frequency;
        }
    }

    private static class HuffNode extends HuffTree {

        private HuffTree left;
        private HuffTree right;

        public HuffNode(int frequency, HuffTree left, HuffTree right) {
            this.frequency = frequency;
            this.left = left;
            this.right = right;
            // Each node takes the smallest order among its own leaves. No tree in the set shares
            // that leaf, so the orders stay unique and ties never collapse in the TreeSet.
            this.order = Math.min(left.order, right.order);
        }

        public HuffTree getLeft() {
            return left;
        }

        public HuffTree getRight() {
            return right;
        }

    }

    /**
     * Walks the tree and maps each leaf character to its bit path, where
     * "0" is a step to the left child and "1" a step to the right child.
     */
    private static Map<Character, String> buildHuffEncodeTable(HuffTree tree) {
        Map<Character, String> huffEncodeTable = Empty.hashMap();
        buildHuffEncodeTable(tree, huffEncodeTable, Empty.sb());
        return huffEncodeTable;
    }

    /**
     * code is one shared builder. Every appended bit is removed after the recursion, so both
     * children start from the same prefix.
     */
    private static void buildHuffEncodeTable(HuffTree tree, Map<Character, String> huffEncodeTable, StringBuilder code) {
        if (tree instanceof HuffNode) {
            HuffNode node = (HuffNode) tree;
            HuffTree left = node.getLeft();
            HuffTree right = node.getRight();

            code.append("0");

            buildHuffEncodeTable(left, huffEncodeTable, code);

            code.deleteCharAt(code.length() - 1);

            code.append("1");

            buildHuffEncodeTable(right, huffEncodeTable, code);

            code.deleteCharAt(code.length() - 1);
        } else {
            HuffLeaf leaf = (HuffLeaf) tree;
            huffEncodeTable.put((char) leaf.getValue(), code.toString());
        }
    }

    private String encodeToString(String rawData) {
        StringBuilder tempEncoding = Empty.sb();
        for (int i = 0; i < rawData.length(); i++) {
            char c = rawData.charAt(i);
            String enc = huffEncodeTable.get(c);
            assert enc != null : "Invalid char: " + c;
            tempEncoding.append(enc);
        }
        return tempEncoding.toString();
    }

    private byte[] encodeStringToBits(String stringEncodedData) {
        List<Byte> binaryEncodedData = Empty.list();

        // Pads to a whole number of bytes. Example: 13 bits gives padding 5, so 3 zeros are added
        // for 16 bits, which is 2 bytes.
        int padding = stringEncodedData.length() % 8;

        if (padding > 0) {
            for (int i = 0; i < 8 - padding; i++) stringEncodedData += "0";
        }

        for (int bitIdx = 0; bitIdx < stringEncodedData.length(); bitIdx += 8) {
            String strBits = stringEncodedData.substring(bitIdx, bitIdx + 8);

            // Parsed as a short because 8-bit values up to 255 do not fit a signed byte.
            byte realBits = Common.toUnsignedByte(Short.parseShort(strBits, 2));

            binaryEncodedData.add(realBits);
        }

        return Common.toByteArray(binaryEncodedData);
    }

    /**
     * Decode data that is encoded using the Huffman map. Note that up to
     * seven bits of padding are added to the encoding if its bit length is
     * not a multiple of 8. Thus the raw length is required. Due to the
     * subtlety of how the padding works the raw length must be an exact
     * match. Any other value will either truncate some of the data or
     * result in extraneous characters.
     * 
     * @param binaryEncodedData
     *            the encoded bytes
     * @param rawDataLen
     *            length of the original string
     * @return the decoded string
     */
    public String decode(byte[] binaryEncodedData, int rawDataLen) {
        // Padding zeros can decode into extra characters, so the result is cut to rawDataLen. A
        // length longer than the decoded text throws StringIndexOutOfBoundsException.
        String bitString = decodeToBitsAsString(binaryEncodedData);
        String decoded = decodeStringBitsToCharacters(bitString);
        return decoded.substring(0, rawDataLen);
    }

    private String decodeToBitsAsString(byte[] binaryEncodedData) {
        StringBuilder workingBuf = Empty.sb();
        for (Byte byteData : binaryEncodedData) {
            // OR with 0x100 and dropping the first digit gives exactly 8 digits for values 0..255.
            // Example: 5 becomes "100000101" and then "00000101".
            workingBuf.append(Integer.toString(Common.fromUnsignedByte(byteData) | 0x100, 2).substring(1));
        }
        return workingBuf.toString();
    }

    private static Map<String, Character> buildHuffDecodeTable(Map<Character, String> huffEncodeTable) {
        Map<String, Character> huffDecodeTable = Empty.hashMap();
        for (Map.Entry<Character, String> me : huffEncodeTable.entrySet()) {
            huffDecodeTable.put(me.getValue(), me.getKey());
        }
        return huffDecodeTable;
    }

    /**
     * Huffman codes are prefix-free, so the first table match is always the right character. Bits
     * left in workBuf at the end are padding and are discarded.
     */
    private String decodeStringBitsToCharacters(String stringDecodedData) {
        StringBuffer output = new StringBuffer();
        StringBuffer workBuf = new StringBuffer();

        for (int i = 0; i < stringDecodedData.length(); i++) {
            workBuf.append(stringDecodedData.charAt(i));

            if (huffDecodeTable.containsKey(workBuf.toString())) {
                output.append(huffDecodeTable.get(workBuf.toString()));
                workBuf = new StringBuffer();
            }
        }

        return output.toString();
    }

}
