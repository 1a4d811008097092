/*
 * Collects bytecode offset to source line pairs from syntax tree nodes, then serializes them into
 * a LineNumberAttribute body made of a two-byte entry count followed by two-byte offset and line
 * pairs.
 */
package javassist.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javassist.compiler.ast.ASTree;

/**
 * Builder for line number attribute tables.
 */
public class LineNumberAttributeBuilder {
    private final HashMap<Integer, Integer> map = new HashMap<>();

    public LineNumberAttributeBuilder() {}

    public void put(int opcodeIndex, ASTree tree) {
        if (tree != null) {
            put(opcodeIndex, tree.getLineNumber());
        }
    }

    private void put(int start_pc, int line_number) {
        Integer oldLineNumber = map.get(start_pc);
        if ((oldLineNumber == null) || (line_number > oldLineNumber)) {
            map.put(start_pc, line_number);
        }
    }

    public LineNumberAttribute build(ConstPool cp) {
        int size = map.size();
        // Two bytes hold the count and each entry adds four, so 3 entries presize 14 bytes.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(2 + size * 4);
             DataOutputStream dos = new DataOutputStream(bos)) {
            dos.writeShort(size);
            for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                dos.writeShort(entry.getKey());
                dos.writeShort(entry.getValue());
            }
            return new LineNumberAttribute(cp, bos.toByteArray());
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }
}
