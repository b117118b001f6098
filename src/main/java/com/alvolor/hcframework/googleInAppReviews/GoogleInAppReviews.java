/*
 * Shows the Play in-app review flow and reports its outcome to the Unity receiver object. A lazily
 * created singleton holds the Context passed to init, which showReviews needs in order to build a
 * ReviewManager. When the review request succeeds, the flow is launched on the Unity activity and
 * a completion message follows once it ends. When the request fails, the exception text is sent as
 * a failure message.
 */
package com.alvolor.hcframework.googleInAppReviews;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.alvolor.hcframework.utils.Utilities;

public class GoogleInAppReviews
{

	private static final String TAG = "HCFramework";
	private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";

	private static GoogleInAppReviews instance;

	private Context context;

	public static GoogleInAppReviews getInstance()
	{
		if (instance == null)
		{
			instance = new GoogleInAppReviews();
		}

		return instance;
	}

	public void init(Context context)
	{
		this.context = context;
	}

	public static void showReviews()
	{
		final Context context = GoogleInAppReviews.getInstance().context;
		// A new ReviewManager is created on every call from the stored context.
		ReviewManager manager = ReviewManagerFactory.create(context);
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(requestTask -> {
			if (requestTask.isSuccessful())
			{
				// We can get the ReviewInfo object
				ReviewInfo reviewInfo = requestTask.getResult();
				Task<Void> flow = manager
						.launchReviewFlow(Utilities.getInstance().getUnityActivity(), reviewInfo);
				flow.addOnCompleteListener(task -> {
					Utilities.getInstance()
							.UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnGoogleInAppReviewsComplete",
									"");
					Log.i(TAG, "Google In-App Reviews Complete");
					// The flow has finished; completion is reported whatever its result.
				});
			}
			else
			{
				// The request failed; report the error.
				final Exception exception = requestTask.getException();
				// A failed request that carries no exception sends no message to Unity.
				if (exception != null)
				{
					Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME,
							"OnGoogleInAppReviewsFailed", exception.toString());
					exception.printStackTrace();
				}
			}
		});
	}
}
