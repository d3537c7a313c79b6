/*
 * Contract for objects written to a pack: their type and raw content.
 */
package info.lanrinix.pass.git.entities;

public interface GitPackable {
    public enum eType {
        eType_Commit, eType_Tree, eType_Blob, eType_Tag, eType_OfsDelta, eType_RefDelta
    }

    public eType GetPackableType();
    public abstract byte[] GetPack();
}
