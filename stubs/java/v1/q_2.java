// Stands in for the billing library's buy-intent call with extra params (obfuscated v1.q_2):
// returns the store's Bundle.
package v1;

import android.os.Bundle;

import java.util.concurrent.Callable;

public final class q_2 implements Callable
{
    public final b_2 client;
    public final int apiVersion;
    public final String productId;
    public final String productType;
    public final g0.p_2 params;
    public final Bundle extras;

    public q_2(b_2 client, int apiVersion, String productId, String productType, g0.p_2 params, Bundle extras)
    {
        this.client = client;
        this.apiVersion = apiVersion;
        this.productId = productId;
        this.productType = productType;
        this.params = params;
        this.extras = extras;
    }

    @Override
    public Object call() throws Exception
    {
        return client.i.getBuyIntentExtraParams(apiVersion, client.f.getPackageName(), productId, productType, null, extras);
    }
}
