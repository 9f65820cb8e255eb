/*
 * Tests a pipeline that turns integers into strings and then into doubles, each test adding its
 * own end stage. Each test builds from the shared builder and submits values. Assertions made
 * after the try-with-resources block expect closing the pipeline to have delivered every submitted
 * value. The tests cover delivery order, stages run through a wrapping executor, a pipeline with
 * only an end stage, and stage failures that come back from submit or from close.
 */
package tiny;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.junit.Assert;
import org.junit.Test;

import tiny.test.Leaks;

@Leaks(threads = Leaks.LeakingThreadType.FUBAR)
public class ExecutionPipelineTest
{
    /**
     * Every test reuses this builder and only adds an end stage, so an input of 3 reaches the end
     * as "3" and then 3.0.
     */
    private final ExecutionPipeline.PipelineBuilder<Integer, Double> builder =
            ExecutionPipeline.<Integer, String>addStage("int-to-string", new ExecutionPipeline.PipelineStage<Integer, String>()
            {
                @Override
                public String doStage(final Integer in)
                {
                    return String.valueOf(in);
                }
            }).addStage("string-to-double", new ExecutionPipeline.PipelineStage<String, Double>()
            {
                @Override
                public Double doStage(final String in)
                {
                    return Double.parseDouble(in);
                }
            });

    @Test
    public void pipeline() throws InterruptedException
    {
        final List<Double> values = Empty.list();

        try (ExecutionPipeline<Integer> pipeline = builder.build("end", new ExecutionPipeline.PipelineEndStage<Double>()
        {
            @Override
            public void doStage(final Double in)
            {
                values.add(in);
            }
        })
        )
        {
            pipeline.submit(3);
            pipeline.submit(5);
        }

        // Values are read only after close, and the index checks expect submit order to be kept:
        // 3.0 first, then 5.0.
        Assert.assertEquals(Double.valueOf(3), values.get(0));
        Assert.assertEquals(Double.valueOf(5), values.get(1));

        final MutableInt sum = new MutableInt();
        try (ExecutionPipeline<Integer> pipeline = builder.build("end", new ExecutionPipeline.PipelineEndStage<Double>()
        {
            @Override
            public void doStage(final Double in)
            {
                // The floors of 3.0 and 5.0 are added, giving 3 + 5 = 8 for the assertion below.
                sum.add((int) Math.floor(in));
            }
        })
        )
        {
            pipeline.submit(3);
            pipeline.submit(5);
        }
        Assert.assertEquals(8L, sum.intValue());
    }

    @Test
    public void wrapper() throws InterruptedException
    {
        // The flag is set only inside the wrapper's execute, so the end stage sees true only if
        // the pipeline runs it through that wrapper.
        final ThreadLocal<Boolean> wrapperFlag = new ThreadLocal<>();
        //设置线程的共性配置
        final Executor wrapper = new Executor()
        {
            @Override
            public void execute(final Runnable command)
            {
                try
                (Concurrent.AC r = Concurrent.withThreadLocal(wrapperFlag, true))
                {
                    command.run();
                }
            }
        };

        // The build overload takes null and the wrapper executor as extra arguments, and the end
        // stage asserts that the wrapper's flag is visible.
        try (ExecutionPipeline<Integer> pipeline = builder.build("end", new ExecutionPipeline.PipelineEndStage<Double>()
        {
            @Override
            public void doStage(final Double in) throws IOException
            {
                Assert.assertEquals(true, wrapperFlag.get());
            }
        },
                null, wrapper)
        )
        {
            pipeline.submit(3);
        }
    }


    @Test
    public void endStageOnly() throws InterruptedException
    {
        final MutableBoolean flag = new MutableBoolean();
        // No conversion stages here, so the submitted Integer goes straight to the end stage and
        // sets the flag.
        try (ExecutionPipeline<Integer> pipeline = ExecutionPipeline.<Integer>endStageOnly().build("end", new ExecutionPipeline.PipelineEndStage<Integer>()
        {
            @Override
            public void doStage(final Integer in)
            {
                flag.setValue(true);
            }
        })
        )
        {
            pipeline.submit(3);
        }
        Assert.assertEquals(true, flag.booleanValue());
    }


    @Test(expected = IOException.class)
    public void exceptionOnSubmit() throws IOException, InterruptedException
    {
        //1、如果submit的时候抛异常
        try (ExecutionPipeline<Integer> pipeline = builder.build("end", new ExecutionPipeline.PipelineEndStage<Double>()
        {
            @Override
            public void doStage(final Double in) throws IOException
            {
                throw new IOException();
            }
        })
        )
        {
            // Submits repeatedly until the end stage's IOException surfaces through a later
            // submit; canThrow lets that checked type propagate, as the test expects.
            while (true)
            {
                pipeline.canThrow(IOException.class).submit(3);
            }
        }
    }

    @Test()
    public void exceptionOnClose() throws InterruptedException
    {
        final ExecutionPipeline<Integer> pipeline = builder.build("end", new ExecutionPipeline.PipelineEndStage<Double>()
        {
            @Override
            public void doStage(final Double in)
            {
                // Input 3 becomes 3.0 and passes, while 5 becomes 5.0 and throws.
                if (!Compare.equals(3.0D, in))
                {
                    throw new IllegalStateException();
                }
            }
        });
        //@formatter:off
        pipeline
                .submit(3)
                .submit(5);
        //@formatter:on
        try
        {
            // Close is expected to rethrow the end stage's IllegalStateException; if it returns
            // normally, the AssertionError fails the test.
            pipeline.close();
            throw new AssertionError();
        }
        catch (final IllegalStateException ignored)
        {
        }
    }
}
