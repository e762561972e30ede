/*
 * Holds the state of one download job: its URL, feed type, kind (data feed or image), a data
 * model, the rows it produced or a single row, a completion flag and a runnable for when it
 * finishes. Equality and hashing use only the id, so transactions with the same id count as the
 * same in sets and maps, whatever their URL or results.
 */
package com.zalralor.batchdownload;

import com.zalralor.models.DataRow;

import java.util.ArrayList;
import java.util.List;

class Transaction
{
	static final String TAG = Transaction.class.getName();

	enum TransactionType
	{
		DataFeed,
		Image
	}

	private String					url;
	private String					feedType;
	private List<DataRow>			results;
	private Runnable				finishedRunnable;
	/**
	 * Defaults to 0, so any transactions whose id was never set are all equal to each other.
	 */
	private int						id;
	private boolean					complete;
	/**
	 * A new transaction is a data feed until setType says otherwise.
	 */
	private TransactionType			type	= TransactionType.DataFeed;
	private Object					dataModel;
	private DataRow					result;

	String getUrl()
	{
		return url;
	}

	void setUrl( String url )
	{
		this.url = url;
	}

	String getFeedType()
	{
		return feedType;
	}

	void setFeedType( String feedType )
	{
		this.feedType = feedType;
	}

	/**
	 * Creates the list on first call, so callers never get null and can add rows to the returned
	 * list directly.
	 */
	List<DataRow> getResults()
	{
		if( results == null )
		{
			results = new ArrayList<DataRow>();
		}
		return results;
	}

	void setFinishedRunnable( Runnable runnable )
	{
		this.finishedRunnable = runnable;
	}

	Runnable getFinishedRunnable()
	{
		return finishedRunnable;
	}

	int getId()
	{
		return id;
	}

	void setId( int id )
	{
		this.id = id;
	}

	boolean isComplete()
	{
		return complete;
	}

	void setComplete( boolean complete )
	{
		this.complete = complete;
	}

	TransactionType getType()
	{
		return type;
	}

	void setType( TransactionType type )
	{
		this.type = type;
	}

	Object getDataModel()
	{
		return dataModel;
	}

	void setDataModel( Object dataModel )
	{
		this.dataModel = dataModel;
	}

	DataRow getResult()
	{
		return result;
	}

	void setResult( DataRow result )
	{
		this.result = result;
	}

	@Override
	public boolean equals( Object o )
	{
		boolean equal = false;
		
		if( o != null && o instanceof Transaction )
		{
			Transaction trx = (Transaction) o;
			equal = trx.id == this.id;
		}
		return equal;
	}

	@Override
	public int hashCode()
	{
		// The hash comes from the id, as equality does.
		return id;
	}
}
