/*
 * Keeps one auth token string in an app-private file whose name the caller supplies, and reads it
 * back. saveLinkAuthToken overwrites the file. loadLinkAuthToken returns the file's first line, or
 * null when the file is missing or unreadable, or when StringUtils.isEmpty rejects the value.
 */
package com.norlanex.link.common;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class Storage
{
    private final Activity activity;
    private final String  fileName;
    private       String  tag = "LinkLib";

    public Storage(Activity activity, String fileName)
    {
        this.activity = activity;
        this.fileName = fileName;
    }

    private String getFileName()
    {
        return fileName;
    }

    private void writeToFile(String data) throws IOException
    {
        try(FileOutputStream outputStream = activity.openFileOutput(getFileName(), Context.MODE_PRIVATE))
        {
            // MODE_PRIVATE replaces any previous token. Bytes use the default charset, the
            // same one the reader decodes with.
            outputStream.write(data.getBytes());
        }
        catch(Exception e)
        {
            AimingLinkLogger.error(tag, e.getMessage(), e);
            // Rethrowing after logging hands the failure to saveLinkAuthToken's caller.
            // try-with-resources has already closed the stream by then.
            throw e;
        }
    }

    private String readFromFile()
    {
        String result;
        try(FileInputStream inputStream = activity.openFileInput(getFileName()))
        {
            // Only the first line is read, so a token with a newline comes back cut at that
            // newline. An empty file makes readLine return null.
            result = new BufferedReader(new InputStreamReader(inputStream)).readLine();
        }
        catch(FileNotFoundException e)
        {
            // A missing file means no token has been saved yet, so it is logged at info level and
            // reported as null rather than thrown.
            AimingLinkLogger.info(tag, "LinkAuthToken not found. Please call AimingLinkAuth.requestLinkAuthToken() first.");
            result = null;
        }
        catch(IOException e)
        {
            AimingLinkLogger.error(tag, e.getMessage(), e);
            result = null;
        }
        return result;
    }

    public String loadLinkAuthToken()
    {
        String savedToken = readFromFile();
        // Callers therefore see null, never an empty token, for anything isEmpty rejects.
        return StringUtils.isEmpty(savedToken) ? null : savedToken;
    }

    /**
     * writeToFile logs a failed save and throws it on to the caller.
     */
    public void saveLinkAuthToken(String linkAuthToken) throws IOException
    {
        writeToFile(linkAuthToken);
    }
}
