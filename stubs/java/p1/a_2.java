// Stands in for WorkManager's ForegroundProcessor (obfuscated p1.a_2): moves started work to the
// foreground.
package p1;

public interface a_2
{
    void startForeground(String workSpecId, androidx.work.i_2 info);
}
