/* Placeholder: completed by the feedback job (FeedbackActivity runs it inside window.onload). */
