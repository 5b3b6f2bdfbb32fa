/*
 * Spring bean whose afterPropertiesSet schedules two one-shot jobs on separate java.util.Timer
 * threads, both using the injected ActiveObjects. The first, after 3 minutes, runs
 * CategorizedAttachments.removeGhostLines. The second, after 4 minutes, runs
 * AttachmentsBackupSchedulerGenerator.checkAndBuildIfNecessary. Each job disposes its helper when
 * done. destroy shuts down the default Quartz scheduler. Exceptions from either method are written
 * to ISLogger.
 */
package com.valnovia.jira.jax.servlet;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.valnovia.jira.jax.servlet.attachmentCategory.db.object.CategorizedAttachments;
import com.valnovia.jira.jax.servlet.db.objects.AttachmentsBackupSchedulerGenerator;

import java.util.Timer;
import java.util.TimerTask;

import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * This class listens to the Spring after-initialization event and starts the delayed maintenance timers
 * */

public class InstallationListener implements InitializingBean, DisposableBean {
    private final ActiveObjects activeObjects;

    public InstallationListener(ActiveObjects activeObjects) {
        this.activeObjects = activeObjects;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        try {
            TimerTask categorizedAttachmentsTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // The cleanup runs on a fresh thread, so the timer thread is released at once.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CategorizedAttachments categorizedAttachments = new CategorizedAttachments(activeObjects);
                            categorizedAttachments.removeGhostLines();
                            categorizedAttachments.dispose();
                            categorizedAttachments = null;
                        }
                    });
                    thread.start();
                }
            };
            Timer categorizedAttachmentsTimer = new Timer();
            // 1000 * 60 * 3 = 180,000 ms, a single run three minutes after start. The backup check
            // below runs once at 240,000 ms, one minute later.
            categorizedAttachmentsTimer.schedule(categorizedAttachmentsTimerTask, 1000 * 60 * 3);

            TimerTask attachmentsBackupTimerTask = new TimerTask() {
                @Override
                public void run() {
                    AttachmentsBackupSchedulerGenerator attachmentsBackupSchedulerGenerator = new AttachmentsBackupSchedulerGenerator(activeObjects);
                    attachmentsBackupSchedulerGenerator.checkAndBuildIfNecessary();

                    // The helper is disposed right after its one check, because the task is
                    // scheduled once, with no repeat period.
                    attachmentsBackupSchedulerGenerator.dispose();
                    attachmentsBackupSchedulerGenerator = null;
                }
            };
            Timer attachmentsBackupTimer = new Timer();
            attachmentsBackupTimer.schedule(attachmentsBackupTimerTask, 1000 * 60 * 4);
        }catch (Exception e){
            ISLogger.getLogger().writeExceptionLog(e);
        }
    }

    @Override
    public void destroy() throws Exception {
        try{
            // Only the scheduler returned by StdSchedulerFactory.getDefaultScheduler is shut down
            // here.
            Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
            if(scheduler != null) {
                scheduler.shutdown();
            }
        }catch(Exception e){
            ISLogger.getLogger().writeExceptionLog(e, null);
        }
    }
}
