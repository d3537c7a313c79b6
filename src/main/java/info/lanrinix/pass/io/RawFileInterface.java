/*
 * Stores the file as plain text with no encryption, reporting each read or write result to the
 * listener it is given.
 */
package info.lanrinix.pass.io;

import android.content.res.Resources;

import info.lanrinix.pass.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

class RawFileInterface implements IFileInterface {
    private final File fFile;
    private final String fMethodName;

    RawFileInterface(Resources resources, File file) {
        fFile = file;
        fMethodName = resources.getString(R.string.pref_enc_type_title_none);
    }

    @Override
    public void ReadFile(OnResponseListener<String> resp) {
        try {
            resp.OnResponse(FileUtils.ReadAllFile(fFile));
        } catch (IOException e) {
            resp.OnError(e.getMessage(), e);
        }
    }

    @Override
    public void WriteFile(String contents, OnResponseListener<Void> resp) {
        // FileWriter truncates the file. close is called before OnResponse so the text is flushed
        // before success is reported, and an IOException from close is reported as an error
        // instead.
        try (FileWriter fos = new FileWriter(fFile)) {
            fos.write(contents);
            fos.close();
            resp.OnResponse(null);
        } catch (IOException e) {
            resp.OnError(e.getMessage(), e);
        }
    }

    @Override
    public String GetMethodName() {
        return fMethodName;
    }
}
