/*
 * Shows a captcha on a survey page and checks the answer on submit through an injected
 * CaptchaProvider. That provider is either the reCAPTCHA service via ReCaptchaProvider or the
 * local CaptchaProviderMock. handleInput records the outcome as a Boolean flag in the context
 * arguments. renderInstance reads the flag back to show a retry message, and customValidate fails
 * while it is set. During ballot integrity validation all three steps are skipped and the captcha
 * passes.
 */
package wellavik.pub.spec;

import com.google.inject.Inject;

import common.Common;
import common.TypedMap;
import common.xml.tag.XType;

import java.util.Map;
import java.util.Properties;

import net.tanesha.recaptcha.ReCaptcha;
import net.tanesha.recaptcha.ReCaptchaImpl;
import net.tanesha.recaptcha.ReCaptchaResponse;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.json.JSONException;
import org.json.JSONObject;

import wellavik.pub.ctx.Context;
import wellavik.pub.ctx.ContextWithArgs;
import wellavik.pub.ctx.InputContext;
import wellavik.pub.ctx.RenderContext;
import wellavik.pub.ctx.Template;
import wellavik.result.BallotIntegrityValidator;
import wellavik.st.StRenderer;
import wellavik.web.InputDataRequestAdapter;

import tiny.Crypto;
import tiny.Empty;

/**
 * RecaptchaPiece using the ReCaptcha coming from google
 */
@XType("captcha")
public class Captcha extends Piece {

    private static final Log LOG = Common.getLog();
    /**
     * Written on every non-skipped handleInput; true when the answer failed.
     */
    private static final TypedMap.TypeTag<Boolean> INVALID_CAPTCHA = TypedMap.tag();
    /**
     * Request parameter names used by the reCAPTCHA widget and reproduced in the mock's own
     * markup.
     */
    public static final String RESPONSE_FIELD_NAME = "recaptcha_response_field";
    public static final String CHALLENGE_FIELD_NAME = "recaptcha_challenge_field";

    /**
     * Adds a mobile markup method to the ReCaptcha interface, so both providers render desktop and
     * mobile variants.
     */
    public static interface CaptchaProvider extends ReCaptcha {
        public String createRecaptchaMobileHtml( String errorMessage, Properties props);
    }

    public static class CaptchaProviderMock implements CaptchaProvider {

        static class ReCaptchaResponseImpl extends ReCaptchaResponse {
            protected ReCaptchaResponseImpl( boolean valid, String errorMessage) {
                super( valid, errorMessage);
            }
        }


        @Override
        public ReCaptchaResponse checkAnswer( String remoteAddr, String challenge, String response) {
            // Valid only when the typed response equals the challenge, which the mock prints in
            // its own HTML; the error text is attached either way.
            return new ReCaptchaResponseImpl( challenge.equals( response), "Challenge did not match response");
        }

        @Override
        public String createRecaptchaHtml( String errorMessage, Properties options) {
            // A fresh random challenge per render, carried in a hidden field so the answer can be
            // checked without server-side state.
            final String challenge = Crypto.getShortOpaqueUniqueId();
            return "Please enter text " + challenge + "<br>" +
                "<input type=\"hidden\" name=\""+ CHALLENGE_FIELD_NAME +"\" value=\"" + challenge + "\">" +
                "<input type=\"text\" name=\""+ RESPONSE_FIELD_NAME +"\" >";
        }

        public String createRecaptchaHtml( String errorMessage, String theme, Integer tabIndex) {
            throw new NotImplementedException();
        }

        @Override
        public String createRecaptchaMobileHtml( String errorMessage, Properties props) {
            // Mobile markup is the same as the desktop markup.
            return this.createRecaptchaHtml( errorMessage, props);
        }

    }

    public static class ReCaptchaProvider extends ReCaptchaImpl implements CaptchaProvider {

        private final String privateKey;
        private final String publicKey;
        private static final String RECAPTCHA_SERVER = "https://www.google.com/recaptcha/api";


        public ReCaptchaProvider( String publicKey, String privateKey) {
            // The keys are also kept in fields because createRecaptchaMobileHtml fills its own
            // template rather than going through the library.
            this.privateKey = privateKey;
            this.publicKey = publicKey;
            this.setPrivateKey( privateKey);
            this.setPublicKey( publicKey);
            // Library-generated HTML includes the noscript fallback markup.
            this.setIncludeNoscript( true);
            this.setRecaptchaServer(RECAPTCHA_SERVER);
        }

        @Override
        public String createRecaptchaMobileHtml( String errorMessage, Properties props) {
            final SurveyPresentation sp = new SurveyPresentation();
            sp.templateChain = "reCaptcha";
            // Renders the reCaptchaMobile block from a throwaway presentation whose template chain
            // is reCaptcha, independent of the survey's own templates.
            Template template = StRenderer.baseRenderer().makeChild( sp, null).makeBlock("reCaptchaMobile");
            template.setAttribute( "publicKey", this.publicKey);
            template.setAttribute( "privateKey", this.privateKey);
            template.setAttribute( "recaptchaServer", RECAPTCHA_SERVER);
            return template.toString();
        }

    }

    @Inject
    CaptchaProvider reCaptcha;


    @Override
    public Object renderInstance( RenderContext ctx) {
        // Integrity validation renders an empty string rather than ctx.nothing().
        if( BallotIntegrityValidator.isIntegrityValidation( ctx)) return "";
        if( !this.getCondition().trueFor( ctx)) return ctx.nothing();


        // The retry message appears only after a failed answer in the previous input step;
        // otherwise null is passed to the providers as well.
        String errorMessage = Common.isTrue( ctx.getArguments().get( INVALID_CAPTCHA)) ?  ctx.getTranslationFor( WellavikText.CAPTCHA_TRY_AGAIN) : null;

        Template st = ctx.makeBlock( "captcha");
        st.setAttribute("captchaErrorMsg", errorMessage);
        st.setAttribute("captchaOptions", verbatim( getOptions( ctx)));
        // Desktop and mobile markup are both generated on every render, with no provider options.
        st.setAttribute("captchaHTML", verbatim( reCaptcha.createRecaptchaHtml( errorMessage, null)));
        st.setAttribute("captchaMobileHTML", verbatim( reCaptcha.createRecaptchaMobileHtml( errorMessage, null)));
        return st;
    }

    /**
     * Add an opaque wrapper around the text given. Used in templates, where these values are internal
     */
    private Object verbatim( final String text) {
        return new Object() {
            @Override
            public String toString() { return text; }
        };
    }

    /**
     * Builds a script that defines the RecaptchaOptions variable, holding the translated widget
     * texts, the clean theme and, when known, the respondent's language.
     */
    private String getOptions( RenderContext ctx) {
        try {
            JSONObject jsonObject = new JSONObject();
            Map<String, String> vals = Empty.hashMap();
            vals.put( "instructions_visual", ctx.getTranslationFor( WellavikText.CAPTCHA_INSTRUCTIONS_VISUAL));
            vals.put( "instructions_audio", ctx.getTranslationFor( WellavikText.CAPTCHA_INSTRUCTIONS_AUDIO));
            vals.put( "play_again", ctx.getTranslationFor( WellavikText.CAPTCHA_PLAY_AGAIN));
            vals.put( "cant_hear_this", ctx.getTranslationFor( WellavikText.CAPTCHA_CANT_HEAR_THIS));
            vals.put( "visual_challenge", ctx.getTranslationFor( WellavikText.CAPTCHA_VISUAL_CHALLENGE));
            vals.put( "audio_challenge", ctx.getTranslationFor( WellavikText.CAPTCHA_AUDIO_CHALLENGE));
            vals.put( "refresh_btn", ctx.getTranslationFor( WellavikText.CAPTCHA_REFRESH_BTN));
            vals.put( "help_btn", ctx.getTranslationFor( WellavikText.CAPTCHA_HELP_BTN));
            vals.put( "incorrect_try_again", ctx.getTranslationFor( WellavikText.CAPTCHA_TRY_AGAIN));
            jsonObject.put( "custom_translations", vals);
            jsonObject.put( "theme", "clean");
            String language = Context.LANGUAGE_FIELD.valueIn(ctx);
            // lang is omitted when no language is stored, leaving the widget at its default.
            if (language != null) {
                jsonObject.put( "lang", language);
            }
            return "<script type=\"text/javascript\"> var RecaptchaOptions = " + jsonObject.toString() + " </script>";
        } catch (JSONException ex) {
            // A JSON failure is logged and yields an empty string, so the page still renders
            // without custom options.
            LOG.warn( "Could not create options " + ex);
            return "";
        }
    }

    @Override
    public void handleInput( InputContext ctx) {
        if( BallotIntegrityValidator.isIntegrityValidation( ctx)) return;

        String remoteAddr = ctx.getArguments().get( InputDataRequestAdapter.REMOTE_IP);
        String challenge = ctx.getString( Captcha.CHALLENGE_FIELD_NAME);
        String response = ctx.getString( Captcha.RESPONSE_FIELD_NAME);
        boolean isValid = false;


        // A blank challenge or response is rejected without contacting the provider, so
        // checkAnswer never receives empty input.
        if( !StringUtils.isBlank( challenge) && !StringUtils.isBlank( response)) {
            ReCaptchaResponse reCaptchaResponse = reCaptcha.checkAnswer(remoteAddr, challenge, response);
            isValid = reCaptchaResponse.isValid();
        }


        // The flag is overwritten on every submit, so a later correct answer clears an earlier
        // failure.
        ctx.getArguments().put( INVALID_CAPTCHA, !isValid);
    }

    @Override
    protected boolean customValidate( ContextWithArgs ctx) {
        if( BallotIntegrityValidator.isIntegrityValidation( ctx)) return true;

        // Relies on handleInput having stored the flag before validation runs.
        return !ctx.getArguments().get( INVALID_CAPTCHA);
    }
}
