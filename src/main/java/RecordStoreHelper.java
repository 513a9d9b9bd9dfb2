/*
 * Saves and loads byte arrays by record id in one named RMS store. Each call opens the store and
 * closes it again before returning. saveRecord creates the store if it is missing; loadRecord does
 * not. loadRecord returns null when the store is missing, the id is not in 1..count, or the read
 * fails.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreHelper
{
	private RecordStore store;

	String storeName;

	public RecordStoreHelper (String storeName)
	{
		this.storeName = storeName;
	}

	public boolean saveRecord ( int recordId, byte[] bytes )
	{
		boolean saved = true;
		store = null;
		try
		{
			store = RecordStore.openRecordStore( storeName, true );
		}
		catch ( RecordStoreException e )
		{}
		if ( store == null )
			return false;
		try
		{
			// An id beyond the current count appends a new record, which gets the store's next id
			// rather than recordId. For example, with 2 records, id 5 adds record 3 if no records
			// were deleted.
			if ( recordId > store.getNumRecords() )
			{
				store.addRecord( bytes, 0, bytes.length );
			}
			else
			{
				// Ids run from 1 to count; only the matching one is overwritten.
				for ( int index = 1; index <= store.getNumRecords(); index++ )
					if ( index == recordId )
						store.setRecord( index, bytes, 0, bytes.length );
			}
		}
		catch ( RecordStoreException e )
		{
			saved = false;
		}
		try
		{
			if ( store != null )
				store.closeRecordStore();
		}
		catch ( RecordStoreException e )
		{
			e.printStackTrace();
		}
		return saved;
	}

	public byte[] loadRecord ( int recordId )
	{
		// Set only on a match, so ids 0 or above the count give null.
		int found = 0;
		store = null;
		try
		{
			store = RecordStore.openRecordStore( storeName, false );
		}
		catch ( RecordStoreException e )
		{}
		if ( store == null )
			return null;
		byte[] record = null;
		try
		{
			for ( int index = 1; index <= store.getNumRecords(); index++ )
				if ( index == recordId )
				{
					record = store.getRecord( index );
					found = 1;
				}
		}
		catch ( RecordStoreException e )
		{}
		try
		{
			if ( store != null )
				store.closeRecordStore();
		}
		catch ( RecordStoreException e )
		{
			e.printStackTrace();
		}
		if ( found != 0 )
			return record;
		return null;
	}
}
