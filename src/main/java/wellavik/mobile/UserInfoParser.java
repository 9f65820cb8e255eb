package wellavik.mobile;

/** Sets the mobile flags of a ballot from the user agent (still to be written). */
public class UserInfoParser
{
}
