/*
 * Builds a two-stage pipeline whose first stage returns null, submits one item, and checks that
 * close() rethrows the resulting IllegalArgumentException naming that stage; the timeout fails the
 * test rather than letting it hang if close() never returns.
 */
package tiny;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** A stage's failure reaches the caller of close(). */
public class ExecutionPipelineErrorTest {

	@Test(timeout = 10000)
	public void nullOutputOfAStageIsRethrownOnClose() throws InterruptedException {
		ExecutionPipeline<Integer> pipeline = ExecutionPipeline.addStage("to-null", new ExecutionPipeline.PipelineStage<Integer, String>() {
			@Override
			public String doStage(Integer in) {
				return null;
			}
		}).build("end", new ExecutionPipeline.PipelineEndStage<String>() {
			@Override
			public void doStage(String in) {
			}
		});
		pipeline.submit(1);
		try {
			pipeline.close();
			// Reached only if close() returned normally, which would mean the stage failure was
			// swallowed.
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Output of stage to-null was null"));
		}
	}
}
