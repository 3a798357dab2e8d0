/*
 * Persists a single string value in a private app file named atrecargas_cfg. Construction seeds
 * the value with a fixed default, then either reads the file over it or, when the file is missing,
 * writes the default out, so after the constructor the field and the file agree. load and save
 * move the whole value between field and file. getValue and setValue touch only the field, so a
 * setValue is not persisted unless save follows.
 */
package brisabex.darc;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class Settings {

    String value, fileName;
    Context context;

    public Settings() {
        value = "1234";
        fileName = "atrecargas_cfg";
        context = ATRecargaApp.getInstance().getApplicationContext();

        if(fileExists()) {
            load();
        }else{
            save();
        }
    }

    private Boolean fileExists() {
        try {
            // Existence is tested by opening the file; a missing file raises
            // FileNotFoundException, which this IOException catch turns into false.
            FileInputStream fis = context.openFileInput(fileName);
            fis.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void applyLoaded(String content) {
        setValue(content);
    }

    private String getSavedValue() {
        return getValue();
    }

    private String readFile() {
        String res = "";
        try {
            InputStream inputStream = context.openFileInput(fileName);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveLine = "";
                StringBuilder stringBuilder = new StringBuilder();
                // Lines are appended without separators, so a file holding two lines comes back as
                // one joined string.
                while ((receiveLine = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveLine);
                }
                inputStream.close();
                res = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        // On any read error the empty string is returned, and load then stores it as the value.
        return res;
    }

    private void writeFile(String content) {
        try {
            // MODE_PRIVATE replaces the existing file on each save rather than appending to it.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(content);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    public void load(){
        applyLoaded(readFile());
    }

    public void save(){
        writeFile(getSavedValue());
    }

    public String getValue(){
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
