// Stand-in of the host platform class kd.bos.metadata.entity.commonfield.MuliLangTextField, written from this project's callers.
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends TextField {
}
