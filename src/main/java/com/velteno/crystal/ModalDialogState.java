/*
 * Package-private modal dialog states: idle, two splash kinds, posting challenge results
 * (reachable or not), and incoming challenge.
 */
package com.velteno.crystal;

enum ModalDialogState {
	Idle,								/* DLG_STATE_IDLE */
	SplashDialog,						/* DLG_STATE_SPLASH */
	FullScreenSplashDialog,				/* DLG_STATE_FULLSCREEN_SPLASH */
	PostChallengeResults,				/* DLG_STATE_POST_CHALLENGE_RESULTS */
	PostChallengeResultsUnreachable, 	/* DLG_STATE_POST_CHALLENGE_RESULTS_UNREACH */
	IncomingChallenge					/* DLG_STATE_NOTIFY_INVITATION */
}
