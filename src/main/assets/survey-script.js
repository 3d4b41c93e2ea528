/* Placeholder: completed by the survey job (SurveyActivity runs it inside window.onload). */
