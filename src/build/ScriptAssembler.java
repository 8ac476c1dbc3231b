/*
 * Assembles a tree of text scripts into binary script files. assembleTree walks the source
 * directory and gives each .asm file a fresh assembler. Its assemble first parses every line into
 * globals, functions and labels, then encodes each function's code, and only after that writes the
 * file. The string pool and the pool of other scripts' paths are filled while operands are
 * encoded, so the header that lists them can only be written once all code exists. Source errors
 * surface as IOExceptions that name the file.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Build step: assembles every script source SRC/x/y.asm into OUT/x/y.s, in the layout that
 * ScriptModule reads and with the opcodes that SceneManager runs.
 *
 * Source, one statement a line, ';' starts a comment:
 *   global NAME VALUE              a global; VALUE is a number or "text"
 *   func NAME LOCALS [ARG ...]     a function; its arguments are locals 0..argc-1
 *   LABEL:                         a jump target in the current function
 *   OP [OPERAND [, OPERAND [, OPERAND]]]
 * Opcodes: nop mov add sub mul div mod jmp jz jnz jeq jne jlt jle jgt jge push callapi call ret yield.
 * Operands: 0..65535 (number), "text", L<n> (local n), $name (global), $/path.s:name (global of
 * another script), A B R (registers; R holds a call's result), @label; callapi and call take a
 * bare name ("module.fn" or "fn").
 */
public final class ScriptAssembler {

    /**
     * OPS, CODES and OPERANDS are parallel arrays: a mnemonic's index picks both its opcode byte
     * and its exact operand count. For example, "jeq" at index 10 writes 0x23 and needs three
     * operands, so any new opcode must go into all three at the same position.
     */
    private static final String[] OPS = { "nop", "mov", "add", "sub", "mul", "div", "mod", "jmp", "jz", "jnz", "jeq",
            "jne", "jlt", "jle", "jgt", "jge", "push", "callapi", "call", "ret", "yield" };
    private static final int[] CODES = { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x20, 0x21, 0x22, 0x23, 0x24,
            0x25, 0x26, 0x27, 0x28, 0x30, 0x31, 0x32, 0x33, 0x34 };
    private static final int[] OPERANDS = { 0, 2, 2, 2, 2, 2, 2, 1, 2, 2, 3, 3, 3, 3, 3, 3, 1, 1, 1, 0, 0 };

    /**
     * Text pool shared by all functions of one file: string operands, callapi/call names and the
     * names of other scripts' globals, each referred to in the code by its index.
     */
    private final List<String> strings = new ArrayList<>();
    /**
     * Paths of other scripts named by $/path.s:name operands, written as a second pool after the
     * strings.
     */
    private final List<String> names = new ArrayList<>();
    /**
     * Global names in declaration order. globalValues runs parallel to it and holds each value
     * token as written, a number or text still carrying its opening quote.
     */
    private final List<String> globals = new ArrayList<>();
    private final List<String> globalValues = new ArrayList<>();
    private final List<Function> functions = new ArrayList<>();

    private static final class Function {
        String name;
        int locals;
        List<String> args = new ArrayList<>();
        /**
         * lines holds each instruction's tokens and lineNumbers the 1-based source line of the
         * same entry, for error messages. labels maps a label to the index in lines of the
         * instruction that follows it.
         */
        List<String[]> lines = new ArrayList<>();
        List<Integer> lineNumbers = new ArrayList<>();
        Map<String, Integer> labels = new HashMap<>();
    }

    public static void main(String[] args) throws IOException {
        // args[0] is the source root and args[1] the output root; each file's relative path under
        // the source root is kept under the output root.
        File src = new File(args[0]);
        assembleTree(src, src, new File(args[1]));
    }

    private static void assembleTree(File root, File dir, File out) throws IOException {
        // listFiles gives null when the directory cannot be listed, and that directory is then
        // skipped.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                assembleTree(root, f, out);
            } else if (f.getName().endsWith(".asm")) {
                String rel = root.toPath().relativize(f.toPath()).toString();
                // Drops the four characters of ".asm", so "x/y.asm" under the source root becomes
                // OUT/x/y.s.
                File target = new File(out, rel.substring(0, rel.length() - 4) + ".s");
                target.getParentFile().mkdirs();
                byte[] bytes;
                try {
                    // A new assembler for each file keeps pools, globals and functions from
                    // carrying over between scripts.
                    bytes = new ScriptAssembler().assemble(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    // NumberFormatException is also an IllegalArgumentException, so a bad number
                    // is reported here together with the file's path.
                    throw new IOException(f + ": " + e.getMessage());
                }
                try (FileOutputStream o = new FileOutputStream(target)) {
                    o.write(bytes);
                }
            }
        }
    }

    byte[] assemble(List<String> source) throws IOException {
        Function f = null;
        for (int n = 0; n < source.size(); n++) {
            List<String> t = tokens(source.get(n), n + 1);
            if (t.isEmpty()) {
                continue;
            }
            String head = t.get(0);
            if (head.equals("global")) {
                globals.add(t.get(1));
                globalValues.add(t.get(2));
            } else if (head.equals("func")) {
                f = new Function();
                f.name = t.get(1);
                f.locals = Integer.parseInt(t.get(2));
                f.args.addAll(t.subList(3, t.size()));
                functions.add(f);
            } else if (head.endsWith(":") && t.size() == 1) {
                // A label maps to the index of the next instruction. A label at the end of a
                // function maps to lines.size(), for which code keeps the total code length in
                // offsets.
                f.labels.put(head.substring(0, head.length() - 1), f.lines.size());
            } else {
                f.lines.add(t.toArray(new String[0]));
                f.lineNumbers.add(n + 1);
            }
        }
        // Code is encoded before the header is written because encoding adds to the strings and
        // names pools, which are written first.
        List<byte[]> code = new ArrayList<>();
        for (Function fn : functions) {
            code.add(code(fn));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Layout: magic, string pool, names pool, globals, then for each function its name,
        // locals, argument names and length-prefixed code.
        out.writeBytes("KSC1");
        writeStrings(out, strings);
        writeStrings(out, names);
        out.writeShort(globals.size());
        for (int i = 0; i < globals.size(); i++) {
            out.writeUTF(globals.get(i));
            String v = globalValues.get(i);
            // A text value keeps the opening quote it got from tokens, which marks it as text and
            // is cut off here; any other value must parse as an int.
            if (v.startsWith("\"")) {
                out.writeByte(2);
                out.writeUTF(v.substring(1));
            } else {
                out.writeByte(0);
                out.writeInt(Integer.parseInt(v));
            }
        }
        out.writeShort(functions.size());
        for (int i = 0; i < functions.size(); i++) {
            Function fn = functions.get(i);
            out.writeUTF(fn.name);
            out.writeShort(fn.locals);
            out.writeByte(fn.args.size());
            for (String a : fn.args) {
                out.writeUTF(a);
            }
            out.writeShort(code.get(i).length);
            out.write(code.get(i));
        }
        return bytes.toByteArray();
    }

    // Two passes: the first finds each line's offset, the second writes with the labels known.
    private byte[] code(Function fn) throws IOException {
        // offsets has one slot more than lines, so a label after the last instruction also has an
        // offset.
        int[] offsets = new int[fn.lines.size() + 1];
        byte[] result = null;
        for (int pass = 0; pass < 2; pass++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < fn.lines.size(); i++) {
                // Every operand kind has the same size in both passes, since pass 0 writes label
                // offsets as a 0 placeholder. The offsets from pass 0 therefore equal those of
                // pass 1, and forward jumps resolve. Example: "mov L0, 5" takes 1 + 3 + 3 = 7
                // bytes, so the next line starts at offset 7.
                offsets[i] = bytes.size();
                String[] line = fn.lines.get(i);
                int op = indexOf(OPS, line[0]);
                // An unknown mnemonic or a wrong operand count fails with the instruction's source
                // line number.
                if (op < 0 || line.length - 1 != OPERANDS[op]) {
                    throw new IllegalArgumentException("line " + fn.lineNumbers.get(i) + ": bad statement");
                }
                out.writeByte(CODES[op]);
                for (int k = 1; k < line.length; k++) {
                    // Every operand of callapi and call is written as a string-pool name, whatever
                    // it looks like.
                    boolean name = line[0].equals("callapi") || line[0].equals("call");
                    // Only the third operand may be a label, and only pass 1 resolves labels.
                    operand(out, fn, offsets, line[k], name, k == 3, pass == 1);
                }
            }
            offsets[fn.lines.size()] = bytes.size();
            result = bytes.toByteArray();
        }
        return result;
    }

    private void operand(DataOutputStream out, Function fn, int[] offsets, String s, boolean name, boolean third,
            boolean resolve) throws IOException {
        if (name) {
            out.writeByte(18);
            out.writeShort(index(strings, s));
        } else if (s.startsWith("@")) {
            Integer line = fn.labels.get(s.substring(1));
            // A missing label is reported in pass 1 only; in pass 0 the line index is not read.
            if (resolve && line == null) {
                throw new IllegalArgumentException("no label " + s);
            }
            // Tag 19 marks a compare jump's third operand and tag 12 a label anywhere else. Both
            // carry the byte offset of the labelled instruction within the function's code.
            out.writeByte(third ? 19 : 12);
            out.writeShort(resolve ? offsets[line] : 0);
        } else if (third) {
            throw new IllegalArgumentException("the third operand is a label: " + s);
        } else if (s.startsWith("\"")) {
            out.writeByte(3);
            out.writeShort(index(strings, s.substring(1)));
        } else if (s.startsWith("$") && s.indexOf(':') > 0) {
            int colon = s.indexOf(':');
            out.writeByte(10);
            out.writeShort(index(names, s.substring(1, colon)));
            out.writeByte(0);
            out.writeShort(index(strings, s.substring(colon + 1)));
        } else if (s.startsWith("$")) {
            // All globals are collected in the first loop of assemble, so a global declared later
            // in the file still resolves here.
            int g = globals.indexOf(s.substring(1));
            if (g < 0) {
                throw new IllegalArgumentException("no global " + s);
            }
            out.writeByte(6);
            out.writeShort(g);
        } else if (s.matches("L[0-9]+")) {
            out.writeByte(8);
            out.writeShort(Integer.parseInt(s.substring(1)));
        } else if (s.equals("A") || s.equals("B") || s.equals("R")) {
            // A register takes only its tag byte, with no value after it.
            out.writeByte(s.equals("A") ? 15 : s.equals("B") ? 16 : 17);
        } else {
            // Anything left must be a decimal number; any other word ends as a
            // NumberFormatException.
            int v = Integer.parseInt(s);
            if (v < 0 || v > 65535) {
                throw new IllegalArgumentException("a number is 0..65535: " + s);
            }
            out.writeByte(1);
            out.writeShort(v);
        }
    }

    private static int index(List<String> list, String s) {
        // A linear search keeps one entry per distinct string, so repeated text shares one index.
        int i = list.indexOf(s);
        if (i < 0) {
            list.add(s);
            i = list.size() - 1;
        }
        return i;
    }

    private static int indexOf(String[] list, String s) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    private static void writeStrings(DataOutputStream out, List<String> list) throws IOException {
        out.writeShort(list.size());
        for (String s : list) {
            out.writeUTF(s);
        }
    }

    // Words split at blanks and commas; a string token keeps its opening quote, with \n and \" read.
    private static List<String> tokens(String line, int n) {
        List<String> t = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            char c = line.charAt(i);
            if (c == ';') {
                break;
            } else if (c == ' ' || c == '\t' || c == ',') {
                i++;
            } else if (c == '"') {
                // The token keeps an opening quote and no closing one, which is how operand and
                // assemble tell text from other words. A backslash followed by n gives a newline
                // and by any other character gives that character, so \" gives a quote.
                StringBuilder sb = new StringBuilder("\"");
                // Inside quotes, semicolons, commas and blanks are part of the text.
                for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
                    char d = line.charAt(i);
                    if (d == '\\' && i + 1 < line.length()) {
                        d = line.charAt(++i);
                        d = d == 'n' ? '\n' : d;
                    }
                    sb.append(d);
                }
                if (i >= line.length()) {
                    throw new IllegalArgumentException("line " + n + ": unclosed string");
                }
                i++;
                t.add(sb.toString());
            } else {
                int start = i;
                // A word ends at a blank, tab, comma or semicolon, so "L0;x" gives L0, and the
                // semicolon then ends the line.
                while (i < line.length() && " \t,;".indexOf(line.charAt(i)) < 0) {
                    i++;
                }
                t.add(line.substring(start, i));
            }
        }
        return t;
    }
}
