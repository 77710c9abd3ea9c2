/*
 * Runs one waitlist command against the host on a background thread and gives the resulting
 * entries back to the waitlist screen. doInBackground connects, logs in with the serial and login,
 * runs the request named by operation, and disconnects on every path. Requests and responses are
 * strings split by the control characters FS, RS and US. In a response, field 0 is a status code:
 * "0" means success with records in field 1, "100" means success with no list, and any other value
 * comes with error text in field 1. onPostExecute turns the status into a message and always calls
 * parent.waitlistGetDone with the list.
 */
package com.garveza.pos_n_go;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class HostWaitlist extends AsyncTask<String,String,Integer>
{
	/**
	 * Callers fill this before execute() to supply the create or update values; parseWaitlist also
	 * reuses it as a scratch buffer, so after parsing it holds the last record.
	 */
	public 	     Waitlist    	       waitlist;
	/**
	 * FS splits the top-level fields, RS separates records, and US separates the values inside a
	 * record.
	 */
	public final char                  FS = 0x1C;     // Field Separator.
	public final char                  RS = 0x1E;     // Record Separator.
	public final char                  US = 0x1F;     // Unit Separator.
	/**
	 * Cleared on every response with at least two fields and filled only by parseWaitlist.
	 */
	List<Waitlist>                     waitlistList; 
	
	private MainActivity      	       pos;
	/**
	 * The fully qualified name is needed because the inner Waitlist class shadows the top-level
	 * one.
	 */
	private com.garveza.pos_n_go.Waitlist   parent;
	private ProgressDialog    	       dialog;
	private String                     operation;
	private String                     serial;
	private String                     login;
	/**
	 * Set from the host after a failed login or from field 1 of an error response; onPostExecute
	 * uses it for codes outside 0 to -4.
	 */
	private String                     hostmessage;
	private Host                       host;
	
	// Initializer.
	public HostWaitlist(MainActivity pos, com.garveza.pos_n_go.Waitlist parent, String serial, String login, String operation) 
	{
		this.parent = parent;
		this.pos = pos;
		this.serial = serial;
		this.login = login;
		this.operation = operation;
		dialog = new ProgressDialog(pos,R.style.AlertDialogStyle);
		waitlist = new Waitlist();
		waitlistList = new ArrayList<Waitlist>();
		host = new Host(pos);
	}
	
	// Show initialization dialog.
	@Override
	protected void onPreExecute() 
	{
		dialog.setMessage(pos.getString(R.string.waitlist_progress)); 
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
	}

	// Show waitlist dialog message.
	@Override
	protected void onProgressUpdate(String... values) 
	{
		pos.syslog(values[0]);
		dialog.setMessage(values[0]);
	}

	// Cleanup.
	@Override
	protected void onPostExecute(Integer result) 
	{
		// Remove progress dialog.
		if (dialog.isShowing()) 
		{
			try{ dialog.dismiss(); } catch(Exception e) {} 
		}
		
		String message;
		
		// Example: result -3 shows host_error_receive, while a host status such as 7 shows the
		// host's own text.
		switch(result)
		{
		  case 	 0: message = ""; break;
		  case -1: message = pos.getString(R.string.host_error_connect); break;
          case -2: message = pos.getString(R.string.host_error_send); break;
          case -3: message = pos.getString(R.string.host_error_receive); break;
          case -4: message = pos.getString(R.string.host_error_invalid); break;
          default: message = hostmessage; break;
		}
		
		parent.waitlistGetDone(result,message,waitlistList);
	}

	// Run the waitlist operation.
	@Override
	protected Integer doInBackground(String... params) 
	{
		int status;
		
		// A connect failure code is returned as is, and hostmessage stays unset.
		status = host.connect();
		if ( status != 0 )
		{
			host.disconnect();
			return status;
		}
		
		status = host.login(serial,login,"0");
		if ( status != 0 )
		{
			hostmessage = host.hostmessage;
		    host.disconnect();
		    return status;
		}
		
		// operation must match exactly; an unrecognized value does nothing after login and returns
		// 0.
		if ( operation.equals("waitlistcreate") )
		{
	  	  status = waitlistCreate();
		  if ( status != 0 )
		  {
		    host.disconnect();
		    return status;
          }
		}
		
		if ( operation.equals("waitlistupdate") )
		{
	 	  status = waitlistUpdate();
		  if ( status != 0 )
		  {
		    host.disconnect();
		    return status;
		  }
		}
		
		if ( operation.equals("waitlistget") )
		{
			 status = waitlistGet();
			 if ( status != 0 )
			 {
				 host.disconnect();
				 return status;
			 }
		}
		
		host.disconnect();
		return 0;
	}
	
	protected Integer waitlistCreate()
	{
	  	String[] fields;
	  	String   request;
	  	String   hostresponse;
	  	
	  	// With reference "A1", name "Ann", count 4 and note "x", the request is waitlistcreate,
	  	// A1, Ann, 4 and x joined by FS, with no FS after the note.
	  	request = "waitlistcreate" + FS;
    	request = request + waitlist.reference + FS;
    	request = request + waitlist.name + FS;
    	request = request + waitlist.count + FS;
    	request = request + waitlist.note;
    	
		if ( host.send(request) != 0 )
		  return -2;  
		  
		hostresponse = host.receive();
		if ( hostresponse == null )  
		  return -3;

	    // Limit -1 keeps trailing empty strings, so "100" followed by FS gives two fields instead
	    // of one and passes the length check.
	    fields = hostresponse.split(String.valueOf(FS),-1);
	    if ( fields.length < 2 )
	    {
	      pos.syslog("Waitlist create insufficient fields");
	      return -4;
	    }

	    waitlistList.clear();
	    
	    // "100" counts as success and leaves the list empty.
	    if ( fields[0].equals("100") )
		  return 0;
	      
	    if ( !fields[0].equals("0") )
	    {
	      hostmessage = fields[1];
	      pos.syslog(hostmessage);
	      return  Integer.parseInt(fields[0]);
	    }

	    parseWaitlist(fields[1]);
	    
	    return 0;
	}
	
	protected Integer waitlistUpdate()
	{
	  	String[] fields;
	  	String   request;
	  	String   hostresponse;
	  	
	  	request = "waitlistupdate" + FS;
    	// Update sends the id and status ahead of the same four fields that create sends.
    	request = request + waitlist.waitlist_id + FS;
    	request = request + waitlist.status + FS;
    	request = request + waitlist.reference + FS;
    	request = request + waitlist.name + FS;
    	request = request + waitlist.count + FS;
    	request = request + waitlist.note;
    	
		if ( host.send(request) != 0 )
		  return -2;  
		  
		hostresponse = host.receive();
		if ( hostresponse == null )  
		  return -3;

	    fields = hostresponse.split(String.valueOf(FS),-1);
	    if ( fields.length < 2 )
	    {
	      pos.syslog("Waitlist update insufficient fields");
	      return -4;
	    }

	    waitlistList.clear();
	    
	    if ( fields[0].equals("100") )
		  return 0;
	      
	    if ( !fields[0].equals("0") )
	    {
	      hostmessage = fields[1];
	      pos.syslog(hostmessage);
	      return  Integer.parseInt(fields[0]);
	    }

	    parseWaitlist(fields[1]);
	    
	    return 0;
	}
	
	protected Integer waitlistGet()
	{
	  	String[] fields;
	  	String   request;
	  	String   hostresponse;
	  	
	  	// Get sends only the command name, with no separators.
	  	request = "waitlistget";
    	
		if ( host.send(request) != 0 )
		  return -2;  
		  
		hostresponse = host.receive();
		if ( hostresponse == null )  
		  return -3;

	    fields = hostresponse.split(String.valueOf(FS),-1);
	    if ( fields.length < 2 )
	    {
	      pos.syslog("Waitlist get insufficient fields");
	      return -4;
	    }

	    waitlistList.clear();
	    
	    if ( fields[0].equals("100") )
		  return 0;
	      
	    if ( !fields[0].equals("0") )
	    {
	      hostmessage = fields[1];
	      pos.syslog(hostmessage);
	      return  Integer.parseInt(fields[0]);
	    }

	    parseWaitlist(fields[1]);
		
		return 0;
	}
	
	/**
	 * Each RS-separated record must have seven US-separated values: id, status, elapsed,
	 * reference, name, count and note; numeric fields go through Integer.parseInt.
	 */
	private void parseWaitlist(String s)
	{
	  String[] records;
	  String[] fields;
	  
	  records = s.split(String.valueOf(RS),-1);
	  for ( String record: records )
	  {
		fields = record.split(String.valueOf(US),-1);
	    
	    this.waitlist.waitlist_id = Integer.parseInt(fields[0]);
	    this.waitlist.status = Integer.parseInt(fields[1]);
	    this.waitlist.elapsed = Integer.parseInt(fields[2]);
	    this.waitlist.reference = fields[3];
	    this.waitlist.name = fields[4];
	    this.waitlist.count = Integer.parseInt(fields[5]);
	    this.waitlist.note = fields[6];

	    // The clone captures the current values as a separate list entry before the next record
	    // overwrites this.waitlist.
	    waitlistList.add((Waitlist)this.waitlist.clone());
	  }
	}
	
	/**
	 * An inner (non-static) class, so every entry holds a reference to the HostWaitlist that
	 * created it.
	 */
	public class Waitlist implements Cloneable
	{
		int     waitlist_id;
		int     status;
		int     elapsed;
		String  reference;
		String  name;
		int     count;
		String  note;
		
		@Override
        protected Object clone()
        {
            try
            {
               // Object.clone copies the fields one by one; because the class implements
               // Cloneable, CloneNotSupportedException is not thrown here.
               return super.clone();
            } catch (Exception e)
            {
               return null;
            }
        }
		
	}
}
