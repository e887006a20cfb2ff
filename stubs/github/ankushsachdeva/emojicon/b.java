// SKELETON: the suggestions helper fills this in.
package github.ankushsachdeva.emojicon;

public class b {
    public interface b_2 { void a(j.a emojicon); }
}
