/*
 * Keeps string values under string keys in one named record store, with one record per key holding
 * the key and then the value as two UTF strings. open must run before save or load. Each lookup
 * puts the key in the static lookupKey, shared by all instances, and enumerates the store with
 * this object as filter, so matches compares each record's first string against it. The first
 * match's id is used, and 0 means none; errors are printed and not thrown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage implements RecordFilter
{
private RecordStore store = null;
private String storeName; 
private static String lookupKey = null;

  public RecordStorage(String storeName)
  {
    this.storeName = storeName;
  }

  public final void open()
  {
    try
    {
      store = RecordStore.openRecordStore(storeName, true);
    }
    catch (RecordStoreException e)
    {
      System.out.println(e); 
    }
  }

  public final void close()
  {
    try
    {
      store.closeRecordStore();
    }
    catch (RecordStoreException e)
    {
      System.out.println(e); 
    }
  }

  /**
   * An unknown key adds a record and a known one has its record overwritten in place, so saving
   * twice leaves one record.
   */
  public final void save(String key, String value)
  {
    lookupKey = key;

    // Writing

    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    DataOutputStream outputStreamWrapper = new DataOutputStream(outputStream);
    
    try
    {
      outputStreamWrapper.writeUTF(key);
      outputStreamWrapper.writeUTF(value);
    }
    catch (IOException e)
    {
      System.out.println(e); 
      // The partial bytes are not stored, so the entry keeps its old value.
      return;
    }

    byte[] record = outputStream.toByteArray();

    try
    {
      int id = findRecordId(lookupKey);

      if (id == 0)
      {
        store.addRecord(record, 0, record.length);
      }
      else
      {
        store.setRecord(id, record, 0, record.length);
      }
    }
    catch (RecordStoreException e)
    {
      System.out.println(e); 
    }
  }

  /**
   * The stored key is read and skipped; if the record can't be read as two strings, defaultValue
   * is returned.
   */
  public final String load(String key, String defaultValue)
  {
    lookupKey = key;
    String result = defaultValue;

    try
    {
      int id = findRecordId(lookupKey);

      if (id != 0)
      {
        byte[] record = store.getRecord(id);

        // Reading

        ByteArrayInputStream inputStream = new ByteArrayInputStream(record);
        DataInputStream inputStreamWrapper = new DataInputStream(inputStream);

        try
        {
          inputStreamWrapper.readUTF();
          result = inputStreamWrapper.readUTF();
        }
        catch (IOException e)
        {
          System.out.println(e); 
        }
      }
    }
    catch (RecordStoreException e)
    {
      System.out.println(e); 
    }

    return result;
  }

  /**
   * Record ids start at 1, so 0 can mark a missing key; when several records share a key, only the
   * first the enumeration yields is used.
   */
  private int findRecordId(String key)
  {
    lookupKey = key;
    RecordEnumeration enumeration = enumerate();
    int result = 0;

    try
    {
       if (enumeration.hasNextElement())
       {
         result = enumeration.nextRecordId();
       }
    }
    catch (RecordStoreException e)
    {
      System.out.println(e); 
    }

    return result;
  }
  
  /**
   * Records too short to hold two UTF strings never match.
   */
  public final boolean matches(byte[] candidate) 
  {
    boolean result = true;
    ByteArrayInputStream inputStream = new ByteArrayInputStream(candidate);
    DataInputStream inputStreamWrapper = new DataInputStream(inputStream);
    
    try
    {
      String foundKey = inputStreamWrapper.readUTF();
      inputStreamWrapper.readUTF();
      
      if (foundKey.compareTo(lookupKey) == 0)
      {
        result = true;
      }
      else
      {
        result = false;
      }
    }
    catch (EOFException e)
    {
      System.out.println(e); 
      result = false;
    }
    catch (IOException e)
    {
      System.out.println(e); 
      result = false;
    }

    return result;
  } 

  private RecordEnumeration enumerate()
  {
    RecordEnumeration enumeration;

    try
    {
      // With no key set, no filter is applied and every record is enumerated.
      if (lookupKey == null)
      {
        enumeration = store.enumerateRecords(null, null, false);
      }
      else
      {
        enumeration = store.enumerateRecords(this, null, false);
      }
    }
    catch (RecordStoreException e)
    {
      System.out.println(e); 
      enumeration = null;
    }

    return enumeration;
  }
}
