package com.galvedex.portal;

import org.apache.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the portal back end: loads its Spring context and keeps it running until the process is
 * stopped, when the context is closed.
 */
public class Main {

    private static Logger logger = Logger.getLogger(Main.class);

    public static void main(String[] args) throws InterruptedException {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
        context.registerShutdownHook();
        context.start();
        logger.info("Portal back end started with " + context.getBeanDefinitionCount() + " beans");
        Thread.currentThread().join();
    }

}
