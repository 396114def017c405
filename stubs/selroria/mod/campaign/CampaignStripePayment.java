/*
 * Stand-in for the campaign module's Stripe payment step, which is not in the repository (the
 * module and its payment service are absent): processFull answers the request with the error page
 * saying that payments cannot be taken, so no payment is ever reported as made.
 */
package selroria.mod.campaign;

import com.other.Request;

public class CampaignStripePayment
{
	public static void processFull(Request req)
	{
		req.mCurrent.put("page", "com.other.error");
		req.mCurrent.put("errorMessage", "Payments cannot be taken: the campaign module is not installed.");
	}
}
