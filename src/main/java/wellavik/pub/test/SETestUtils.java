/*
 * Builds Guice wiring and persistent spaces for survey-spec tests. Both modules share a base that
 * provides a mock captcha; one keeps duplicate-code checks in memory, the other backs them with a
 * database manager and a store. The spec and ballot spaces use test shufflers over serializers,
 * and the spec serializer gets an initializer built from the in-memory injector. The spec space
 * should exist before the ballot space, whose serializer reads it.
 */
package wellavik.pub.test;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Provides;
import com.google.inject.Stage;
import com.google.inject.assistedinject.FactoryProvider;
import com.google.inject.name.Names;

import common.xml.XInjector;
import common.xml.guice.XInjectorGuice;

import wellavik.db.PersistentSpace;
import wellavik.db.WellavikDBManager;
import wellavik.db.TestShuffler;
import wellavik.db.TupleSerializer;
import wellavik.pub.ctx.Space;
import wellavik.pub.feed.Ballot;
import wellavik.pub.spec.Captcha;
import wellavik.pub.spec.DuplicateCodeCheckerImpl;
import wellavik.pub.spec.SurveySpec;
import wellavik.store.WellavikStoreManager;
import wellavik.test.BallSerializer;
import wellavik.test.PersistentSEFixture;
import wellavik.test.SpecSerializer;

public class SETestUtils {

  /**
   * Development stage keeps Guice from building singletons eagerly; the injector is wrapped so XML
   * code can resolve dependencies through it.
   */
  public static XInjector testInjector() {
    return new XInjectorGuice(
        Guice.createInjector(
            Stage.DEVELOPMENT,
            new SpecRenderModuleTst()));
  }

  /**
   * Both test modules get the mock captcha provider from here.
   */
  public static abstract class SpecRenderModuleTestBase extends AbstractModule {
    @Provides
    Captcha.CaptchaProvider provideCaptcha() {
      return new Captcha.CaptchaProviderMock();
    }
  }

  public static class SpecRenderModuleTst extends SpecRenderModuleTestBase {
    protected void configure() {
      // Keeps duplicate-code records in memory, so no database is needed.
      bind(DuplicateCodeCheckerImpl.DuplicateCodeCheckerPersist.class).to(DuplicateCodeCheckerImpl.DuplicateCodeCheckerPersistInMemory.class);
      // Assisted-inject factory that builds the checker, filling its constructor from the
      // factory's arguments plus injected bindings.
      bind(DuplicateCodeCheckerImpl.DuplicateCodeCheckerFactory.class).toProvider(FactoryProvider.newFactory(DuplicateCodeCheckerImpl.DuplicateCodeCheckerFactory.class,
          DuplicateCodeCheckerImpl.class));
    }
  }

  public static class SpecRenderModulePersistentTst extends SpecRenderModuleTestBase {
    private final WellavikDBManager dbManager;
    /**
     * Picks which backend is bound as "primary"; the other becomes "secondary".
     */
    private final boolean storePrimary;

    public SpecRenderModulePersistentTst(PersistentSEFixture persistentSEFixture, boolean storePrimary) {
      this(persistentSEFixture.getDBManager(), storePrimary);
    }
    public SpecRenderModulePersistentTst(WellavikDBManager dbManager, boolean storePrimary) {
      this.dbManager = dbManager;
      this.storePrimary = storePrimary;
    }

    protected void configure() {
      bind(WellavikStoreManager.class).toInstance(WellavikStoreManager.createTestInstance());
      bind(WellavikDBManager.class).toInstance(dbManager);
      // With storePrimary true, primary is the store and secondary the JDBC backend; with false
      // they swap.
      bind(DuplicateCodeCheckerImpl.DuplicateCodeCheckerPersist.class).annotatedWith(Names.named("primary")).to(
          storePrimary ? DuplicateCodeCheckerImpl.DuplicateCodeCheckerPersistStore.class : DuplicateCodeCheckerImpl.DuplicateCodeCheckerPersistJdbc.class);
      bind(DuplicateCodeCheckerImpl.DuplicateCodeCheckerPersist.class).annotatedWith(Names.named("secondary")).to(
          storePrimary ? DuplicateCodeCheckerImpl.DuplicateCodeCheckerPersistJdbc.class : DuplicateCodeCheckerImpl.DuplicateCodeCheckerPersistStore.class);
      // Unqualified injections get the composite, which can take the named primary and secondary
      // bindings.
      bind(DuplicateCodeCheckerImpl.DuplicateCodeCheckerPersist.class).to(DuplicateCodeCheckerImpl.DuplicateCodeCheckerPersistComposite.class);
      bind(DuplicateCodeCheckerImpl.DuplicateCodeCheckerFactory.class).toProvider(FactoryProvider.newFactory(DuplicateCodeCheckerImpl.DuplicateCodeCheckerFactory.class,
          DuplicateCodeCheckerImpl.class));
    }

  }

  /**
   * The serializer is made before the space and its initializer set afterwards, because the
   * initializer needs the finished space.
   */
  public static PersistentSpace<SurveySpec> testSpecSpace() {
    final SpecSerializer ss = new SpecSerializer();
    final PersistentSpace<SurveySpec> result = new PersistentSpace<SurveySpec>(new TestShuffler(ss), SurveySpec.class);
    ss.setInitializer(testSpecInitializer(result));
    return result;
  }

  /**
   * The ballot serializer reads the given spec space, so ballots can be tied to their specs.
   */
  public static PersistentSpace<Ballot> testBallotSpace(Space<SurveySpec> specSpace) {
    return new PersistentSpace<Ballot>(new TestShuffler(new BallSerializer(specSpace)), Ballot.class);
  }

  public static TupleSerializer.Initializer<SurveySpec> testSpecInitializer(Space<SurveySpec> space) {
    return SpecSerializer.specInitializer(space, testInjector());
  }
}
