/*
 * Helpers for git pack output: object type codes and names, ordering of the objects to pack, the
 * variable-length object header, and zlib compression.
 */
package info.lanrinix.pass.git.entities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

public class GitPackableUtil {
    /**
     * Git pack type codes; 5 is unused, and 6 and 7 mark delta objects.
     */
    public static byte getObjType(GitPackable.eType type) {
        switch (type) {
            case eType_Commit:
                return 1;
            case eType_Tree:
                return 2;
            case eType_Blob:
                return 3;
            case eType_Tag:
                return 4;
            case eType_OfsDelta:
                return 6;
            case eType_RefDelta:
                return 7;
            default:
                return -1;
        }
    }

    /**
     * Names exist only for commit, tree and blob; tag and delta types get "".
     */
    public static String GetObjTypeString(GitPackable.eType type) {
        switch (type) {
            case eType_Commit:
                return "commit";
            case eType_Tree:
                return "tree";
            case eType_Blob:
                return "blob";
            default:
                return "";
        }
    }


    /**
     * Deeper objects come first and same-depth objects sort by path, then commits by time: "/a/b"
     * (depth 3) before "/a" (2) before the root (1).
     */
    public static class Comparator implements java.util.Comparator<GitPackable> {
        @Override
        public int compare(GitPackable p1, GitPackable p2) {
            boolean obj1 = p1 instanceof GitObject;
            if (obj1 && p2 instanceof GitObject) {
                int depth = ((GitObject) p2).GetDepth() - ((GitObject) p1).GetDepth();
                return depth != 0 ? depth : ((GitObject) p1).GetGitPath().compareTo(((GitObject) p2).GetGitPath());
            } else if (obj1) {
                return -1;
            } else if (p2 instanceof GitObject) {
                return 1;
            } else {
                GitCommit cp1 = (GitCommit) p1;
                GitCommit cp2 = (GitCommit) p2;
                return Long.compare(cp1.GetTime().getTime(), cp2.GetTime().getTime());
            }
        }
    }

    /**
     * Method to check how many bits of the payload have to be written
     *
     * @param i length of the data
     * @return number of bits
     */
    private static int bitToWrite(long i) {
        int nbrBitToWrite = 0;
        for (long tmp = i; tmp > 0; tmp = tmp >> 1) {
            nbrBitToWrite++;
        }
        // Rounds the bit count up so that the bits after the first 4 fill whole 7-bit groups: 300
        // has 9 bits, (9-4)%7 is 5, giving 11. For 0 to 15 the remainder is not positive, so the
        // count is kept.
        int modulo = (nbrBitToWrite - 4) % 7;
        return modulo > 0 ? nbrBitToWrite + (7 - modulo) : nbrBitToWrite;
    }

    /**
     * Create header for a git pack object
     *
     * @param packableType type of the object
     * @param length length of the object data
     * @return header bytes
     */
    public static byte[] getObjHeader(GitPackable.eType packableType, long length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte type = (byte) (getObjType(packableType) << 4);
        // Bits left after the 4 in the first byte; every byte but the last gets 0x80. For a blob
        // of length 300: 0x30|0xC is 0x3C, written as 0xBC, then 300>>4 is 18, written as 0x12.
        int nbrBitToWrite = bitToWrite(length) - 4;
        byte header = (byte) (type | (0xf & length));
        long value = length >> 4;
        while (nbrBitToWrite > 0) {
            out.write((byte) (header | 0x80));
            header = (byte) (value & 0x7f);
            value = value >> 7;
            nbrBitToWrite = nbrBitToWrite - 7;
        }
        out.write(header);
        return out.toByteArray();
    }

    /**
     * DeflaterOutputStream's default Deflater writes zlib format, header and checksum included.
     */
    public static byte[] deflate(byte[] objectPackBuff) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(bos);
        deflater.write(objectPackBuff);
        // close finishes the stream and frees the deflater's native memory
        deflater.close();
        return bos.toByteArray();
    }
}
