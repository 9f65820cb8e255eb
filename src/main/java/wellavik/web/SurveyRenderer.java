package wellavik.web;

/** Renders a ballot's page (still to be written: see SERVER.md, Rendering). */
public class SurveyRenderer
{
}
