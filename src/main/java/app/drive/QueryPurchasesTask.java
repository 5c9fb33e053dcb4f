/*
 * Runs one of three jobs chosen by kind. Kinds 0 and 1 run listFiles on the DriveFolder in owner,
 * using the filter list in argument, and return the collected list, or null if an IOException
 * occurs. Any other kind treats owner as a v1.b_2 and pages through owned in-app items, building
 * Purchase objects. It passes the outcome to the FeralBillingClientAPI in argument and returns
 * null.
 */
package app.drive;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.belrebex.framework.FeralBillingClientAPI;
import com.google.android.gms.internal.play_billing.zzai;
import com.google.android.gms.internal.play_billing.zzb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;

public final class QueryPurchasesTask implements Callable
{
	public final int kind;
	/**
	 * A DriveFolder for kinds 0 and 1, and a v1.b_2 for any other kind.
	 */
	public final Object owner;
	/**
	 * The filter list for kinds 0 and 1, and the response listener for any other kind.
	 */
	public final Object argument;
	
	public QueryPurchasesTask( final int kind, final Object owner, final Object argument )
	{
		this.kind = kind;
		this.owner = owner;
		this.argument = argument;
	}
    
	@Override
    public final Object call() {
    	switch (this.kind)
    	{
	        // On IOException the partly filled list is dropped, null is returned, and the folder's
	        // state is left unchanged.
	        case 0:
	        {
	        	ArrayList list;
				try {
					list = new ArrayList();
					( (DriveFolder)this.owner ).listFiles( (ArrayList) this.argument, new q1.e_2( this, list ) );
				}
				catch ( IOException ex )
				{
					ex.toString();
					list = null;
				}
				return list;
			}
	        // Same as kind 0, except that a failure also records the mapped ResultCode on the
	        // folder, so a null result can be explained.
	        case 1:
	        {
	            final DriveFolder folder = (DriveFolder)this.owner;
	            ArrayList list;
				try {
					list = new ArrayList();
					folder.listFiles( (ArrayList) this.argument, new q1.s_2( this, list, 6 ) );
				}
				catch ( IOException ex )
				{
					folder.state.set( DriveSession.toResultCode( ex ) );
					list = null;
				}
				return list;
			}
	        default:
	        {
	            final v1.b_2 client = (v1.b_2)this.owner;
	            zzb.zzj( "BillingClient", "Querying owned items, item type: ".concat( "inapp" ) );
	            final ArrayList purchases = new ArrayList();
	            // Built once and reused for every page request.
	            final Bundle extraParams = zzb.zzc( client.q, client.v, true, false, client.c );
	            // A null token requests the first page. Each later pass sends the token from the
	            // previous page.
	            String continuationToken = null;
	            q1.c_2 purchasesResult;
	            // Pages through the owned items until no continuation token is left
	            queryLoop:
	            while ( true )
	            {
	            	Bundle ownedItems;
	            	try
	            	{
	            		// When client.q is true, zzj is called with 19 if client.v is true and 9
	            		// otherwise, plus extraParams. When it is false, zzi is called with 3 and
	            		// no extras.
	            		if ( client.q )
	            		{
	            			ownedItems = client.i.zzj( true != client.v ? 9 : 19, client.f.getPackageName(), "inapp", continuationToken, extraParams );
	            		}
	            		else
	            		{
	            			ownedItems = client.i.zzi( 3, client.f.getPackageName(), "inapp", continuationToken );
	            		}
	            	}
	            	catch ( Exception ex )
	            	{
	            		// Any exception from the request ends the loop with a null list. Purchases
	            		// gathered from earlier pages are discarded.
	            		final v1.e_2 failureResult = v1.v_2.j;
	            		client.C( v1.t_2.a( 52, 9, failureResult ) );
	            		zzb.zzl( "BillingClient", "Got exception trying to get purchasesm try to reconnect", ex );
	            		purchasesResult = new q1.c_2( failureResult, null );
	            		break;
	            	}
	            	final v1.e_2 errorResult = v1.v_2.h;
	            	d0.h_2 check;
	            	// check.b holds the result tested after validation, and check.a holds the
	            	// number passed to v1.t_2.a when that result fails.
	            	if ( ownedItems == null )
	            	{
	            		zzb.zzk( "BillingClient", "getPurchase() got null owned items list" );
	            		check = new d0.h_2( errorResult, 54 );
	            	}
	            	else
	            	{
	            		final int responseCode = zzb.zzb( ownedItems, "BillingClient" );
	            		final String debugMessage = zzb.zzg( ownedItems, "BillingClient" );
	            		final d0.h_2 builder = v1.e_2.a();
	            		builder.a = responseCode;
	            		builder.b = debugMessage;
	            		final v1.e_2 result = builder.a();
	            		// A non-zero response code fails with a result carrying that code and the
	            		// debug message.
	            		if ( responseCode != 0 )
	            		{
	            			zzb.zzk( "BillingClient", "getPurchase() failed. Response code: ".concat( String.valueOf( responseCode ) ) );
	            			check = new d0.h_2( result, 23 );
	            		}
	            		else if ( ownedItems.containsKey( "INAPP_PURCHASE_ITEM_LIST" ) && ownedItems.containsKey( "INAPP_PURCHASE_DATA_LIST" ) && ownedItems.containsKey( "INAPP_DATA_SIGNATURE_LIST" ) )
	            		{
	            			final ArrayList<String> skus = ownedItems.getStringArrayList( "INAPP_PURCHASE_ITEM_LIST" );
	            			final ArrayList<String> purchaseData = ownedItems.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
	            			final ArrayList<String> signatures = ownedItems.getStringArrayList( "INAPP_DATA_SIGNATURE_LIST" );
	            			if ( skus == null )
	            			{
	            				zzb.zzk( "BillingClient", "Bundle returned from getPurchase() contains null SKUs list." );
	            				check = new d0.h_2( errorResult, 56 );
	            			}
	            			else if ( purchaseData == null )
	            			{
	            				zzb.zzk( "BillingClient", "Bundle returned from getPurchase() contains null purchases list." );
	            				check = new d0.h_2( errorResult, 57 );
	            			}
	            			else if ( signatures == null )
	            			{
	            				zzb.zzk( "BillingClient", "Bundle returned from getPurchase() contains null signatures list." );
	            				check = new d0.h_2( errorResult, 58 );
	            			}
	            			else
	            			{
	            				check = new d0.h_2( v1.v_2.i, 1 );
	            			}
	            		}
	            		else
	            		{
	            			zzb.zzk( "BillingClient", "Bundle returned from getPurchase() doesn't contain required fields." );
	            			check = new d0.h_2( errorResult, 55 );
	            		}
	            	}
	            	final v1.e_2 checkResult = (v1.e_2) check.b;
	            	// Any result other than v1.v_2.i stops paging and yields a null list.
	            	if ( checkResult != v1.v_2.i )
	            	{
	            		client.C( v1.t_2.a( check.a, 9, checkResult ) );
	            		purchasesResult = new q1.c_2( checkResult, null );
	            		break;
	            	}
	            	final ArrayList<String> skus = ownedItems.getStringArrayList( "INAPP_PURCHASE_ITEM_LIST" );
	            	final ArrayList<String> purchaseData = ownedItems.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
	            	final ArrayList<String> signatures = ownedItems.getStringArrayList( "INAPP_DATA_SIGNATURE_LIST" );
	            	boolean hasEmptyToken = false;
	            	// The loop is bounded by purchaseData's size. skus and signatures must hold at
	            	// least as many entries, or get throws IndexOutOfBoundsException.
	            	for ( int index = 0; index < purchaseData.size(); index++ )
	            	{
	            		final String data = purchaseData.get( index );
	            		final String signature = signatures.get( index );
	            		zzb.zzj( "BillingClient", "Sku is owned: ".concat( String.valueOf( skus.get( index ) ) ) );
	            		Purchase purchase;
	            		try
	            		{
	            			purchase = new Purchase( data, signature );
	            		}
	            		catch ( JSONException ex )
	            		{
	            			zzb.zzl( "BillingClient", "Got an exception trying to decode the purchase!", ex );
	            			final v1.e_2 decodeError = v1.v_2.h;
	            			client.C( v1.t_2.a( 51, 9, decodeError ) );
	            			purchasesResult = new q1.c_2( decodeError, null );
	            			break queryLoop;
	            		}
	            		// An item with an empty token is still added. The flag is reported once
	            		// per page, not once per item.
	            		if ( TextUtils.isEmpty( purchase.getPurchaseToken() ) )
	            		{
	            			zzb.zzk( "BillingClient", "BUG: empty/null token!" );
	            			hasEmptyToken = true;
	            		}
	            		purchases.add( purchase );
	            	}
	            	if ( hasEmptyToken )
	            	{
	            		client.C( v1.t_2.a( 26, 9, v1.v_2.h ) );
	            	}
	            	// A missing or empty token ends paging with every purchase gathered so far.
	            	// Example: pages of 3 and 2 items yield 5.
	            	continuationToken = ownedItems.getString( "INAPP_CONTINUATION_TOKEN" );
	            	zzb.zzj( "BillingClient", "Continuation token: ".concat( String.valueOf( continuationToken ) ) );
	            	if ( TextUtils.isEmpty( continuationToken ) )
	            	{
	            		purchasesResult = new q1.c_2( v1.v_2.i, purchases );
	            		break;
	            	}
	            }
	            final List resultList = (List) purchasesResult.a;
	            // Every failure path leaves a null list, so the listener receives zzai.zzk()
	            // instead.
	            if ( resultList != null )
	            {
	            	( (FeralBillingClientAPI) this.argument ).onQueryPurchasesResponse( (v1.e_2) purchasesResult.b, resultList );
	            }
	            else
	            {
	            	( (FeralBillingClientAPI) this.argument ).onQueryPurchasesResponse( (v1.e_2) purchasesResult.b, zzai.zzk() );
	            }
	            return null;
	        }
    	}
   }
}
