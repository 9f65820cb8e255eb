package wellavik.web;

/** Receives the errors of the survey pages (still to be written). */
public class ErrorTracker
{
}
