package util.googleiap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the store's billing broadcasts to BillingService, which does the work.
 */
public class BillingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent service = new Intent(context, BillingService.class);
        // Only the extras each action needs are copied; BillingService reads them under the same
        // names.
        if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            service.setAction(action);
            service.putExtra(Consts.INAPP_SIGNED_DATA, intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
            service.putExtra(Consts.INAPP_SIGNATURE, intent.getStringExtra(Consts.INAPP_SIGNATURE));
        } else if (Consts.ACTION_NOTIFY.equals(action)) {
            // A notification only gives an id, so the service is asked to fetch the purchase
            // information for it.
            service.setAction(Consts.ACTION_GET_PURCHASE_INFORMATION);
            service.putExtra(Consts.NOTIFICATION_ID, intent.getStringExtra(Consts.NOTIFICATION_ID));
        } else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
            service.setAction(action);
            // Missing extras get defaults: request id -1, which matches no sent request, and
            // RESULT_ERROR as the code.
            service.putExtra(Consts.INAPP_REQUEST_ID, intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
            service.putExtra(Consts.INAPP_RESPONSE_CODE, intent.getIntExtra(Consts.INAPP_RESPONSE_CODE,
                    Consts.ResponseCode.RESULT_ERROR.ordinal()));
        } else {
            // Any other action starts no service.
            return;
        }
        context.startService(service);
    }
}
