/*
 * Persists a settings map gathered from CoreData to an app-private file and loads it back into
 * CoreData, as XML through XStream or as JSON depending on a flag. save has CoreData fill the
 * instance map, serializes it and overwrites the storage file; restore reads the whole file,
 * parses it into a map and hands that map to CoreData. backup copies the storage file byte for
 * byte to a sibling backup file, and reset runs backup and then deletes the storage file. Failures
 * inside these methods are logged and passed to CoreData.pushErrorReport instead of being thrown,
 * so callers get no success signal.
 */
package com.ws.up.config;

import android.content.Context;
import android.util.Log;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.ws.up.frame.CoreData;
import com.ws.utils.ISaveRestore;
import com.ws.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DBManager implements ISaveRestore
{
    private static final String tag = DBManager.class.getSimpleName();
    /**
     * No method here changes this flag, so save and restore both use the XStream XML branch; the
     * two must agree, since a file written in one format will not parse in the other.
     */
    private boolean useJson = false;
    /**
     * Raw map used as scratch space: CoreData fills it during save and backup, and save and
     * restore replace it with an empty map when they finish.
     */
    private Map settings = new HashMap();
    private File dataDir;
    private File storageFile;
    private File backupFile;

    @Override
    public void save(Map settings)
    {
        //Do nothing... As this is a special object.
    }

    /**
     * Returns this unchanged, so DBManager can stand where an ISaveRestore is expected without
     * adding or reading any keys.
     */
    @Override
    public Object restore(Map settings)
    {
        //Do nothing... As this is a special object.
        return this;
    }

    public void backup()
    {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            // CoreData fills the map here, but the copy below reads storageFile, so the backup
            // holds whatever save last wrote, not this fresh map.
            CoreData.getInstance().save(settings);
            in = new FileInputStream(storageFile);
            out = new FileOutputStream(backupFile);
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks; a 2500-byte storage file takes three writes of 1024,
            // 1024 and 452 bytes.
            while((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            out.flush();
            Log.i(tag, "DBManager save all setting/data success!");
        }
        catch(FileNotFoundException e)
        {
            Log.e(tag, "BackUp() find write file failed!");
            CoreData.pushErrorReport(e);
        }
        catch(IOException e)
        {
            Log.e(tag, "BackUp() write file failed!");
            CoreData.pushErrorReport(e);
        }
        catch(StreamException e)
        {
            Log.e(tag, "BackUp() file error!");
            CoreData.pushErrorReport(e);
        }
        catch(Throwable e)
        {
            Log.e(tag, "BackUp() file error with unknown error!");
            CoreData.pushErrorReport(e);
        }
        finally
        {
            try
            {
                // Both streams are closed here, so a copy that fails partway does not leave open
                // file handles behind.
                if(in != null)
                {
                    in.close();
                }
                if(out != null)
                {
                    out.close();
                }
            }
            catch(IOException e)
            {
                Log.e(tag, "Backup() close write file failed!");
                CoreData.pushErrorReport(e);
            }
        }
    }

    public void save()
    {
        OutputStream out = null;
        byte[] data = null;
        try
        {
            CoreData.getInstance().save(settings);
            if(useJson)
            {
                // JSONObject built from the map becomes the UTF-8 bytes to write; values it cannot
                // convert surface as exceptions caught below.
                data = new JSONObject(settings).toString().getBytes("UTF-8");
            }
            else
            {
                //Set Map to XStream
                XStream xstream = new XStream(new DomDriver());
                // The alias makes the root element "map" instead of a full class name; restore
                // sets the same alias so it can read that element back.
                xstream.alias("map", Map.class);
                data = xstream.toXML(settings).getBytes("UTF-8");
            }
            // Opened only once the data is made, so a failed conversion leaves the stored file as
            // it was.
            out = new FileOutputStream(storageFile);
            out.write(data);
            out.flush();
            Log.i(tag, "DBManager save all setting/data success!");
        }
        catch(FileNotFoundException e)
        {
            Log.e(tag, "Save() find write file failed!");
            CoreData.pushErrorReport(e);
        }
        catch(IOException e)
        {
            Log.e(tag, "Save() write file failed!");
            CoreData.pushErrorReport(e);
        }
        catch(StreamException e)
        {
            Log.e(tag, "Save() xml file error!");
            CoreData.pushErrorReport(e);
        }
        catch(Throwable e)
        {
            Log.e(tag, "Save() xml file error with unknown error!");
            CoreData.pushErrorReport(e);
        }
        finally
        {
            try
            {
                if(out != null)
                {
                    out.close();
                }
            }
            catch(IOException e)
            {
            	Log.e(tag, "Save() close write file failed!");
                CoreData.pushErrorReport(e);
            }
            // Runs whether or not the write succeeded, so the next save or backup starts from an
            // empty map.
            settings = new HashMap();
        }
    }

    public void restore()
    {
        InputStream in = null;
        ByteArrayOutputStream out = null;
        Map tmpSettings = null;
        try
        {
        	if(!storageFile.exists())
        	{
        		// On first run an empty file is created; parsing empty content then fails and is
        		// reported through the catch blocks, leaving CoreData untouched.
        		storageFile.createNewFile();
        	}
            in = new FileInputStream(storageFile);
            out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // Reads until end of stream, so the whole file is held in memory before parsing.
            while((len = in.read(buf)) != -1)
            {
                out.write(buf, 0, len);
            }
            //Close input stream firstly
            in.close();
            //Load data into a map
            if(useJson)
            {
                JSONObject json = new JSONObject(out.toString("UTF-8"));
                tmpSettings = new HashMap();
                // The map returned by Util.jsonToMap, not necessarily the one passed in, is what
                // gets used below.
                tmpSettings = Util.jsonToMap(tmpSettings, json); //transform JSON into Map
            }
            else
            {
                //Set Map to XStream
                XStream xstream = new XStream(new DomDriver());
                xstream.alias("map", Map.class);
                tmpSettings = (Map)xstream.fromXML(out.toString("UTF-8"));
            }
            out.close();
            //Restore all settings to CoreData
            CoreData.getInstance().restore(tmpSettings);
            settings = tmpSettings;
            Log.i(tag, "DBManager restore all setting/data success!");
        }
        catch(FileNotFoundException e)
        {
            Log.e(tag, "Restore() find read file failed!");
            CoreData.pushErrorReport(e);
        }
        catch(IOException e)
        {
            Log.e(tag, "Restore() read file failed!");
            CoreData.pushErrorReport(e);
        }
        catch(JSONException e)
        {
            Log.e(tag, "Restore() save Map to Json file failed!");
            CoreData.pushErrorReport(e);
        }
        catch(StreamException e)
        {
            Log.e(tag, "Restore() xml file error!");
            CoreData.pushErrorReport(e);
        }
        catch(Throwable t)
        {
            Log.e(tag, "Restore() save Map with unknown error!");
            CoreData.pushErrorReport(t);
        }
        finally
        {
            try
            {
                if(in != null)
                {
                    in.close();
                }
            }
            catch(IOException e)
            {
            	Log.e(tag, "Save() close write file failed!");
                CoreData.pushErrorReport(e);
            }
            // Runs after the assignment above, so settings ends empty after restore as well; the
            // loaded values live on only in CoreData.
            settings = new HashMap();
        }
    }

    public void reset()
    {
        Log.w(tag, "Start DBManager Reset()...");
        try
        {
            backup();
        }
        catch(Throwable e)
        {
            Log.w(tag, "DBManager BackUp() failed...");
            // The finally block still runs after this return, so the storage file is deleted even
            // on this path.
            return;
        }
        finally
        {
            //If backup successfully, there will be a backup file
            boolean succ = storageFile.delete();
            Log.w(tag, "DBManager Reset() " + (succ ? "succ!" : "failed...") );
            // One retry; its result is not checked or logged.
            if(!succ)
            {
                succ = storageFile.delete();
            }
        }
    }

    public DBManager()
    {
        // getDir returns the app-private directory named CoreData; the storage and backup files
        // below sit in it and differ only by the ".bk" suffix.
        dataDir = CoreData.application.getDir("CoreData", Context.MODE_PRIVATE);
        storageFile = new File(dataDir.getAbsolutePath() + File.pathSeparator + "storage");
        backupFile = new File(dataDir.getAbsolutePath() + File.pathSeparator + "storage.bk");
    }
}
