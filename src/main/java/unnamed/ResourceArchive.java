/*
 * Reads an indexed archive from a classpath resource and returns its entries as byte arrays. open
 * reads a 16-byte header and an index of per-entry name hashes, offsets, sizes and extra values,
 * and keeps the stream open just past the index. getEntry hashes the upper-cased name, finds its
 * slot by linear probing, then skips forward to the entry, or rewinds by reset or by reopening the
 * resource when the entry lies behind, and reads it. streamPos tracks how far past the index the
 * shared stream is, so entries can be read in any order. With useIndex off, names are loaded as
 * separate resources instead, and close releases the index and the stream.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/** 자원보관 */
public final class ResourceArchive
{
    /** 색인으로 항목을 읽음? */
	private static boolean useIndex = true;

    /** 초기화 지원? */
    private static boolean resetSupported = true;
    
    /** 내용량 */
    private int entryCount;
    
    /** 이름색인 */
    private int[] hashes;
    
    /** 위치색인 */
    private int[] offsets;
    
    /** 파일크기색인 */
    private int[] sizes;
    
    /** 여분색인 */
    private int[] extras;
    
    /** 자원경로 */
    private String resourcePath;
    
    /** 스트림 */
    private InputStream stream;
    
    /** 스트림위치 */
    private int streamPos;

    public static Hashtable cache = new Hashtable();
    
    /** 비공개 생성자, open() 참조 */
    private ResourceArchive() { }

    /**
     * <p>경로에서 자원보관을 연다.</p>
     * @param resPath 기준 클래스 상대기준.
     * @return 열 수 없거나 형식이 맞지 않으면 null.
     * @exception IOException 읽기에 실패하면.
     */
    public static ResourceArchive open(String resPath) throws IOException
    {
        // Paths shorter than two characters are rejected before any stream is opened, so null here
        // means either a too-short path or a missing resource.
        if (resPath == null || resPath.length() < 2)
            return null;

        // The lookup goes through String's class, so the path follows Class.getResourceAsStream
        // rules for that class rather than for this one; a missing resource gives null.
        InputStream inStream = resPath.getClass().getResourceAsStream( resPath );
        
        if (inStream == null)
            return null;

        try
        {
            //File index info
            int magic = ( readUnsignedByte( inStream ) << 8 ) | readUnsignedByte( inStream );
            // Header layout: a two-byte magic read high byte first whatever the endianness, then a
            // version byte, an attribute byte and three ints, for 16 bytes in all. In the
            // attribute byte, bit 7 selects little-endian ints and the low four bits give the
            // type; for example 0x81 gives littleEndian 1 and type 1.
            int version = readUnsignedByte( inStream );
            int attr = readUnsignedByte( inStream );
            int littleEndian = (attr & 0x80) >> 7;
            int type = attr & 0xf;
            // 사용하지 않는 헤더 값 두 개
            readInt( inStream, littleEndian );
            readInt( inStream, littleEndian );
            // The third int is the entry count; it sizes the four index arrays and is the modulus
            // of the probe table used by readBytes.
            int entryCount = readInt( inStream, littleEndian );

            // The header is read in full before it is validated. Rejected archives close the
            // stream and return null.
            if (magic != 0x5243 || type != 1 || version != 1) // 'RC'
            {
                inStream.close();
                return null;
            }
            
            // Four parallel arrays with one slot per entry; slot i in each of them describes the
            // same entry.
            int[] entryHashes = new int[entryCount];
            int[] entryOffsets = new int[entryCount];
            int[] entrySizes = new int[entryCount];
            int[] entryExtras = new int[entryCount];

            // The index stores all name hashes as one block, followed by one offset, size and
            // extra triple per entry, so the index takes 16 bytes per entry.
            for (int idx = 0; idx < entryCount; ++idx)
                entryHashes[idx] = readInt( inStream, littleEndian );

            for (int idx = 0; idx < entryCount; ++idx)
            {
                entryOffsets[idx] = readInt( inStream, littleEndian );
                entrySizes[idx] = readInt( inStream, littleEndian );
                entryExtras[idx] = readInt( inStream, littleEndian );
            }

            // The stream stays open and now sits at the first byte after the index; streamPos 0
            // marks that point, and entry offsets are counted from it.
            ResourceArchive archive = new ResourceArchive();
            archive.entryCount = entryCount;
            archive.hashes = entryHashes;
            archive.offsets = entryOffsets;
            archive.sizes = entrySizes;
            archive.extras = entryExtras;
            archive.resourcePath = resPath;
            archive.stream = inStream;
            archive.streamPos = 0;

            return archive;
        }
        catch (Exception ex)
        {
            // Any failure, including an EOFException from a short header or index, closes the
            // stream before the exception propagates, so a failed open leaves no stream open.
            inStream.close();
            throw ex;
        }
    }

    /**
     * <p>자원보관을 닫는다.</p>
     * @exception IOException 스트림이 close되면 java.io.IOException InputStream.close() 예외를 던진다.
     */
    public final void close() throws IOException
    {
        // resourcePath is set by every successful open and cleared here, so a second close returns
        // without touching the stream.
        if (resourcePath == null)
            return;

        hashes = null;
        offsets = null;
        sizes = null;
        extras = null;
        resourcePath = null;
        streamPos = 0;

        if (stream != null)
            stream.close();
            
        stream = null;
    }

    /**
     * <p>자원보관으로부터 얻기.</p>
     * @param name 자원항목이름.
     * @throws IOException 자원조작에서 예외발생.
     */
    public final byte[] getEntry(String name) throws IOException
    {
        // useIndex is static, so the choice between indexed lookup and separate resource files
        // applies to every archive at once.
        return readBytes(name, useIndex);
    }

    /** 파일 하나를 바이트 배열로 반환 */
    private byte[] readBytes(String name, boolean useIndex) throws IOException
    {
        if (useIndex)
        {
            // Lookup keys are the String hashCode of the upper-cased name, so names differing only
            // in letter case find the same entry.
            String upperName = name.toUpperCase();
            int hash = upperName.hashCode();
            // Masking the sign bit keeps the start slot non-negative: a hash of -5 becomes
            // 2147483643, which gives slot 3 when entryCount is 10.
            int idx = (hash & 0x7fffffff) % entryCount;

            int finalIndex;
            int initialIndex = idx;

            // Linear probing: slots from the start onward are compared, wrapping at entryCount,
            // until a hash matches or the probe comes back to the start slot. Only hashes are
            // compared, so the first slot holding an equal hash wins. With 4 entries and start
            // slot 2 the order is 2, 3, 0, 1.
            for (;;)
            {
                if (hashes[idx] == hash)
                {
                    finalIndex = idx;
                    break;
                }

                idx = (idx + 1) % entryCount;

                if (hashes[idx] == hash)
                {
                    finalIndex = idx;
                    break;
                }

                if (idx == initialIndex)
                {
                    finalIndex = -1;
                    break;
                }
            }

            idx = finalIndex;

            if (finalIndex == -1)
                return null;

            int readOffset = offsets[idx];
            int readSize = sizes[idx];

            // A negative distance means the entry lies before the current stream position, which a
            // forward skip can't reach.
            int skipBytes = readOffset - streamPos;
            
            if (skipBytes < 0)
            {
                try
                {
                    if (resourcePath != null && stream != null)
                    {
                        // resetSupported is static: the first reset that throws switches every
                        // archive to reopening the resource instead.
                        if (resetSupported)
                        {
                            try
                            {
                                stream.reset();
                            }
                            catch (IOException ex)
                            {
                                resetSupported = false;
                                stream.close();
                                stream = resourcePath.getClass().getResourceAsStream( resourcePath );

                                if (stream == null)
                                    throw new IOException( );
                            }
                        }
                        else
                        {
                            if (stream != null)
                            {
                                stream.close();
                                stream = null;
                            }

                            stream = resourcePath.getClass().getResourceAsStream( resourcePath );

                            if (stream == null)
                                throw new IOException( );
                        }

                        // After a reset or a reopen the header and index are skipped again, 16
                        // header bytes plus 16 per entry, so 10 entries means 176 bytes; streamPos
                        // then counts from the first byte after the index, as after open.
                        skip( stream, 16 + (entryCount << 4) );
                        streamPos = 0;
                    }

                    // streamPos records the bytes actually skipped, which may fall short of
                    // readOffset at the end of the stream.
                    streamPos = skip(stream, readOffset);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                // Forward case: only the gap is skipped, and an entry that starts right at
                // streamPos skips nothing.
                streamPos += skip(stream, skipBytes);
            }

            byte[] buf = new byte[readSize];
            int got = readFully(stream, buf);
            // Advancing by the bytes actually read keeps streamPos in step with the stream for the
            // next lookup's skip distance.
            streamPos += got;

            // An entry cut short by the end of the stream returns null.
            return got == readSize ? buf : null;
        }
        else
        {
            // Without the index, the name is a separate classpath resource, resolved through
            // String's class as in open.
            InputStream inputStream = name.getClass().getResourceAsStream( name );
            
            if (inputStream != null)
            {
                // The buffer length is whatever available() reports once the stream is open.
                byte[] buffer = new byte[inputStream.available()];
                readFully( inputStream, buffer );
                inputStream.close();
                
                return buffer;
            }
            
            return null;
        }
    }

    /** Reads until buf is full or the stream ends (one read() may return less); returns the count. */
    private static int readFully(InputStream inStream, byte[] buf) throws IOException
    {
        int done = 0;
        // The loop also stops when read returns 0 or -1, so a count below buf.length means the
        // stream ended early.
        for (int n; done < buf.length && (n = inStream.read(buf, done, buf.length - done)) > 0; done += n) { }
        return done;
    }

    /** Skips count bytes, or until skip() passes none (one skip() may pass less); returns the count. */
    private static int skip(InputStream inStream, int count) throws IOException
    {
        int done = 0;
        // A skip that passes no bytes ends the loop, so the count can be short at the end of the
        // stream.
        for (long n; done < count && (n = inStream.skip(count - done)) > 0; done += n) { }
        return done;
    }

    private static int readUnsignedByte(InputStream inStream) throws IOException
    {
        int value;

        // read returns 0 to 255 for a byte and -1 at the end, so a negative value means the header
        // is cut short.
        if ((value = inStream.read()) < 0)
            throw new EOFException();
            
        return value;
    }

    private static int readInt(InputStream inStream, int littleEndian) throws IOException
    {
        int first = inStream.read();
        int second = inStream.read();
        int third = inStream.read();
        int fourth = inStream.read();

        // Each read gives 0 to 255 or -1, so the OR is negative exactly when one of the four bytes
        // was missing.
        if ((first | second | third | fourth) < 0)
            throw new EOFException();

        // littleEndian 0 means big-endian, any other value little-endian.
        if (littleEndian == 0)
            return ((first & 0xff) << 24) | ((second & 0xff) << 16) | ((third & 0xff) << 8) | (fourth & 0xff);

        // Little-endian: the first byte is least significant, so bytes 01 02 03 04 give
        // 0x04030201, where the big-endian branch gives 0x01020304.
        return (first & 0xff) | ((second & 0xff) << 8) | ((third & 0xff) << 16) | ((fourth & 0xff) << 24);
    }
       
	static {
		new Vector();
	}
}
