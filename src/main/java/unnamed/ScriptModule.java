package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// 已加载的脚本文件：字符串表、全局变量和函数，名称即资源路径
public final class ScriptModule {

    String name;
    String[] strings;
    String[] scriptNames;
    String[] variableNames;
    ScriptVariable[] variables;
    ScriptFunction[] functions;

    /*
     * .s layout, big-endian (DataInputStream, UTF = readUTF):
     *   "KSC1"
     *   u16 n, n x UTF          strings[]: literals, function and host names, other scripts' global names
     *   u16 n, n x UTF          scriptNames[]: other scripts' paths
     *   u16 n, n x {UTF name, u8 kind, kind 0: i32 value, kind 2: UTF text}   globals
     *   u16 n, n x {UTF name, u16 localSize, u8 argc, argc x UTF argName, u16 length, code}
     */
    ScriptModule(String path) throws IOException {
        // Class.getResourceAsStream resolves a path that starts with '/' from the root of the
        // classpath.
        InputStream stream = getClass().getResourceAsStream(path);
        if (stream == null) {
            throw new IOException(path);
        }
        DataInputStream in = new DataInputStream(stream);
        try {
            // The first four bytes read as one big-endian int: 'K' 'S' 'C' '1' is 0x4B534331.
            if (in.readInt() != 0x4B534331) {
                throw new IOException(path);
            }
            // name is set only after the header matches; findScript compares against it.
            name = path;
            strings = readStrings(in, in.readUnsignedShort());
            scriptNames = readStrings(in, in.readUnsignedShort());
            int count = in.readUnsignedShort();
            variableNames = new String[count];
            variables = new ScriptVariable[count];
            for (int i = 0; i < count; i++) {
                variableNames[i] = in.readUTF();
                ScriptVariable v = variables[i] = new ScriptVariable();
                // Kinds other than 0 and 2 carry no value bytes, so the next record follows at
                // once.
                v.kind = in.readByte();
                if (v.kind == 0) {
                    v.intValue = in.readInt();
                } else if (v.kind == 2) {
                    v.text = in.readUTF();
                }
            }
            functions = new ScriptFunction[in.readUnsignedShort()];
            for (int i = 0; i < functions.length; i++) {
                ScriptFunction f = functions[i] = new ScriptFunction();
                f.name = in.readUTF();
                f.localSize = in.readUnsignedShort();
                // argc is one unsigned byte, so a function has at most 255 argument names.
                f.argNames = readStrings(in, in.readUnsignedByte());
                // The length is a u16, so a function's code is at most 65535 bytes.
                f.code = new byte[in.readUnsignedShort()];
                in.readFully(f.code);
            }
        } finally {
            // The finally also closes the stream when a short file makes a read throw
            // EOFException.
            in.close();
        }
    }

    private static String[] readStrings(DataInputStream in, int count) throws IOException {
        String[] list = new String[count];
        for (int i = 0; i < count; i++) {
            list[i] = in.readUTF();
        }
        return list;
    }

    // 按名称查找全局变量，没有返回-1
    public final int findVariable(String varName) {
        for (int i = 0; i < variableNames.length; i++) {
            if (variableNames[i].equals(varName)) {
                return i;
            }
        }
        return -1;
    }
}
