/*
 * Samples performance figures for the current Android process and the device: this process's CPU
 * share, its PSS memory in MB and as a percentage of device RAM, the core count, total RAM and the
 * one-minute load average. CPU share is measured by a daemon Timer that startCpuMonitoring
 * schedules. On each run it reads this process's utime and stime from /proc twice, one second
 * apart, and stores the result in a volatile cache, so getCpuUsagePercent only reads that cache
 * and starts the timer on first use. Memory and load figures are computed on every call, while
 * core count and total RAM are cached in static fields shared by all instances.
 */
package com.garvabex.performance;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PerformanceHelper {

    private static final String TAG = "PerformanceHelper";
    
    /**
     * Used only to reach ActivityManager in the memory methods.
     */
    private Context context;
    
    // CPU监控相关字段 - 后台循环版本
    private Timer cpuMonitorTimer;
    /**
     * Last result written by the timer thread and read by callers without locking; volatile makes
     * each write visible to them. It stays 0.0 until the first run finishes, which takes at least
     * the one-second sampling wait.
     */
    private volatile double cachedCpuUsage = 0.0;
    /**
     * Read without the lock by getCpuUsagePercent and isCpuMonitoringActive, but start and stop
     * check and change it only while holding cpuMonitorLock, so two concurrent starts still create
     * a single timer.
     */
    private volatile boolean isCpuMonitoringActive = false;
    /**
     * Guards cpuMonitorTimer and the active flag together, so start and stop see them change as a
     * pair.
     */
    private final Object cpuMonitorLock = new Object();
    
    // 静态缓存变量
    private static int cachedCpuCores = -1;
    /**
     * Both caches use -1 as "not yet read". Being static, the first instance to call a getter
     * fills the value for every instance.
     */
    private static long cachedTotalMemory = -1;
    
    public PerformanceHelper(Context context) {
        this.context = context;
    }
    
    /**
     * 启动CPU监控后台循环
     * @param intervalSeconds 更新间隔（秒）
     */
    public void startCpuMonitoring(int intervalSeconds) {
        synchronized (cpuMonitorLock) {
            if (isCpuMonitoringActive) {
                Log.w(TAG, "CPU监控已经在运行中");
                return;
            }
            
            Log.d(TAG, "启动CPU监控，间隔: " + intervalSeconds + "秒");
            
            // A cancelled Timer cannot take new tasks, so each start builds a fresh one. Passing
            // true makes its thread a daemon, so it does not keep the JVM alive.
            cpuMonitorTimer = new Timer("CpuMonitorTimer", true);
            // Fixed rate with zero initial delay, so the first sample starts at once. Each run
            // sleeps one second internally, so an interval of 2 means about 1 s measuring and 1 s
            // idle. A period of zero or less makes scheduleAtFixedRate throw
            // IllegalArgumentException.
            cpuMonitorTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        double currentCpuUsage = calculateCpuUsageInBackground();
                        // The calculation returns 0.0 instead of throwing when a read fails, so a
                        // failed sample overwrites the cache with 0.0.
                        cachedCpuUsage = currentCpuUsage;
                        Log.d(TAG, "后台更新CPU使用率: " + currentCpuUsage + "%");
                    } catch (Exception e) {
                        // Catching here keeps an exception from ending the Timer thread, which
                        // would stop every later run.
                        Log.e(TAG, "后台CPU监控异常", e);
                    }
                }
            }, 0, intervalSeconds * 1000L);
            
            // Set only after scheduling succeeds, so a throw above leaves monitoring reported as
            // inactive.
            isCpuMonitoringActive = true;
        }
    }
    
    /**
     * 停止CPU监控后台循环
     */
    public void stopCpuMonitoring() {
        synchronized (cpuMonitorLock) {
            if (cpuMonitorTimer != null) {
                // Cancel stops further runs, but a run already in progress still finishes and may
                // write cachedCpuUsage once more.
                cpuMonitorTimer.cancel();
                cpuMonitorTimer = null;
            }
            // Cleared even when no timer existed, so repeated stop calls have no further effect.
            isCpuMonitoringActive = false;
            Log.d(TAG, "CPU监控已停止");
        }
    }
    
    /**
     * 获取当前缓存的CPU使用率百分比（非阻塞）
     * 如果监控未启动，返回默认值并自动启动监控
     * @return CPU使用率百分比（0-100）
     */
    public double getCpuUsagePercent() {
        // The first call starts a 2-second timer and returns the current cache, which is 0.0
        // unless an earlier monitor wrote a value. Real readings appear only after the first
        // one-second sample completes.
        if (!isCpuMonitoringActive) {
            Log.w(TAG, "CPU监控未启动，使用备用方案");
            // 自动启动2秒间隔的监控
            startCpuMonitoring(2);
            return cachedCpuUsage;
        }
        return cachedCpuUsage;
    }
    
    /**
     * 检查CPU监控是否运行中
     */
    public boolean isCpuMonitoringActive() {
        return isCpuMonitoringActive;
    }
    
    /**
     * 后台线程执行的CPU使用率计算方法
     * @return CPU使用率百分比（0-100）
     */
    private double calculateCpuUsageInBackground() {
        try {
            // The core count later divides the raw figure, so one fully busy core on a 4-core
            // device reads 25%.
            final int cpuCoreCount = getCpuCoreCount();
            Log.d(TAG, "后台CPU监控 - CPU核数: " + cpuCoreCount);
            
            return getProcessCpuUsageByTime(cpuCoreCount);
        } catch (Exception e) {
            Log.e(TAG, "后台CPU计算异常", e);
            return 0.0;
        }
    }
    
    /**
     * 基于时间变化计算CPU使用率
     * @param cpuCoreCount CPU核心数
     * @return CPU使用率百分比（0-100）
     */
    private double getProcessCpuUsageByTime(int cpuCoreCount) {
        try {
            final int pid = android.os.Process.myPid();
            Log.d(TAG, "开始基于时间变化的CPU使用率计算，PID: " + pid);
            
            // 第一次采样
            final long[] cpuTime1 = getProcessCpuTime(pid);
            // nanoTime is monotonic, so the elapsed time is unaffected by wall-clock changes.
            final long time1 = System.nanoTime();
            
            if (cpuTime1 == null) {
                Log.e(TAG, "无法读取进程CPU时间");
                return 0.0;
            }
            
            Log.d(TAG, "第一次采样 - utime: " + cpuTime1[0] + ", stime: " + cpuTime1[1] + 
                  ", 总计: " + (cpuTime1[0] + cpuTime1[1]) + ", 实际时间: " + time1);
            
            // 等待1秒
            try {
                // Blocks the Timer thread for the sampling window, so callers of
                // getCpuUsagePercent never wait on it.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the thread's owner and reports 0.0 instead of a
                // partial measurement.
                Thread.currentThread().interrupt();
                return 0.0;
            }
            
            // 第二次采样
            final long[] cpuTime2 = getProcessCpuTime(pid);
            final long time2 = System.nanoTime();
            
            if (cpuTime2 == null) {
                Log.e(TAG, "无法读取第二次进程CPU时间");
                return 0.0;
            }
            
            Log.d(TAG, "第二次采样 - utime: " + cpuTime2[0] + ", stime: " + cpuTime2[1] + 
                  ", 总计: " + (cpuTime2[0] + cpuTime2[1]) + ", 实际时间: " + time2);
            
            // 计算时间差
            final long cpuTimeDiff = (cpuTime2[0] + cpuTime2[1]) - (cpuTime1[0] + cpuTime1[1]);
            final long realTimeDiff = time2 - time1; // 纳秒
            
            Log.d(TAG, "进程CPU时间差: " + cpuTimeDiff + " jiffies");
            Log.d(TAG, "实际时间差: " + (realTimeDiff / 1_000_000) + " ms");
            
            // Zero elapsed time would divide by zero below, and a negative CPU delta has no
            // meaning as usage, so both give 0.0.
            if (realTimeDiff <= 0 || cpuTimeDiff < 0) {
                Log.w(TAG, "时间差异常，无法计算CPU使用率");
                return 0.0;
            }
            
            // 获取系统时钟频率
            long clockTicks = getClockTicksPerSecond();
            Log.d(TAG, "系统时钟频率: " + clockTicks + " Hz");
            
            // 使用double计算更精确的结果
            double cpuTimeInSeconds = (double)cpuTimeDiff / clockTicks;
            double realTimeInSeconds = realTimeDiff / 1_000_000_000.0;
            
            Log.d(TAG, "进程CPU时间: " + cpuTimeInSeconds + " 秒");
            Log.d(TAG, "实际经过时间: " + realTimeInSeconds + " 秒");
            
            // 计算CPU使用率
            double cpuUsagePercent = (cpuTimeInSeconds / realTimeInSeconds) * 100.0;
            
            // 标准化到总CPU使用率
            double normalizedCpuUsage = cpuUsagePercent / cpuCoreCount;
            
            Log.d(TAG, "原始CPU使用率: " + cpuUsagePercent + "%");
            Log.d(TAG, "标准化CPU使用率 (除以" + cpuCoreCount + "核): " + normalizedCpuUsage + "%");
            
            // 确保结果在合理范围内
            double result = Math.max(0, Math.min(100, normalizedCpuUsage));
            Log.d(TAG, "最终CPU使用率: " + result + "%");
            
            return result;
            
        } catch (Exception e) {
            Log.e(TAG, "基于时间的CPU计算异常", e);
            return 0.0;
        }
    }
    
    /**
     * 获取系统时钟频率
     * @return 系统时钟频率
     */
    private long getClockTicksPerSecond() {
        try {
            // 仅打开并关闭/proc/self/auxv，不解析其内容
            new BufferedReader(new FileReader("/proc/self/auxv")).close();
        } catch (Exception e) {
        }
        
        // Every path returns the constant 100; the value is not read from the system.
        try {
            // 大多数Linux系统使用100Hz
            long clockTicks = 100;
            Log.d(TAG, "使用时钟频率: " + clockTicks + " Hz");
            return clockTicks;
            
        } catch (Exception e) {
            Log.w(TAG, "无法获取精确时钟频率，使用默认值100Hz");
            return 100;
        }
    }
    
    /**
     * 获取进程的CPU时间
     * @param pid 进程ID
     * @return CPU时间数组 [utime, stime]，失败返回null
     */
    private long[] getProcessCpuTime(int pid) {
        try {
            // The pid comes from myPid, so this is this process's own stat line.
            final String path = "/proc/" + pid + "/stat";
            Log.d(TAG, "读取进程CPU时间文件: " + path);
            
            final BufferedReader reader = new BufferedReader(new FileReader(path));
            final String line = reader.readLine();
            reader.close();
            
            if (line != null) {
                Log.d(TAG, "进程stat文件内容: " + line.substring(0, Math.min(line.length(), 200)) + "...");
                // Fields are space separated, and zero-based indices 13 and 14 are utime and stime
                // in clock ticks, so at least 15 fields are required.
                final String[] values = line.split(" ");
                Log.d(TAG, "进程stat文件分割后长度: " + values.length);
                
                if (values.length >= 15) {
                    final long utime = Long.parseLong(values[13]); // 用户态时间
                    final long stime = Long.parseLong(values[14]); // 内核态时间
                    Log.d(TAG, "解析进程CPU时间成功 - utime: " + utime + ", stime: " + stime);
                    return new long[]{utime, stime};
                } else {
                    Log.e(TAG, "进程stat文件格式不正确，字段数量不足: " + values.length);
                }
            } else {
                Log.e(TAG, "进程stat文件内容为空");
            }
        } catch (Exception e) {
            Log.e(TAG, "读取进程CPU时间异常", e);
        }
        // Null signals any failure, such as a missing file, a short line or a non-numeric field,
        // and the caller turns it into 0.0.
        return null;
    }
    
    /**
     * 获取应用内存使用情况
     * @return 应用内存使用量（MB）
     */
    public double getAppMemoryUsage() {
        try {
            Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
            // Fills memInfo for the calling process. getTotalPss is in kilobytes, so dividing by
            // 1024 gives MB; for example, 204800 KB becomes 200.0.
            Debug.getMemoryInfo(memInfo);
            
            // 返回当前应用实际使用的内存（PSS：Proportional Set Size）
            int totalPssMemory = memInfo.getTotalPss();
            return totalPssMemory / 1024f; // 转换为MB
            
        } catch (Exception e) {
            e.printStackTrace();
            
            // 备用方法：使用ActivityManager
            try {
                // Runs only if the Debug path threw, and asks ActivityManager for the same PSS
                // figure by pid.
                ActivityManager activityManager = (ActivityManager) 
                    context.getSystemService(Context.ACTIVITY_SERVICE);
                
                int pid = android.os.Process.myPid();
                Debug.MemoryInfo[] processMemoryInfo = 
                    activityManager.getProcessMemoryInfo(new int[]{pid});
                
                if (processMemoryInfo != null && processMemoryInfo.length > 0) {
                    int pss = processMemoryInfo[0].getTotalPss();
                    return pss / 1024f; // 转换为MB
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            
            // Reached when both paths fail or the fallback array is empty; 0 here means unknown,
            // not zero usage.
            return 0;
        }
    }
    
    /**
     * 获取应用内存使用率百分比（相对于系统总内存）
     * @return 应用内存使用率百分比（0-100）
     */
    public double getMemoryUsagePercentage() {
        try {
            // Re-reads PSS through getAppMemoryUsage instead of reusing an earlier value.
            double appMemoryMB = getAppMemoryUsage(); // 获取应用内存使用量（MB）
            
            // 获取系统总内存
            ActivityManager activityManager = (ActivityManager) 
                context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            
            // totalMem is in bytes, and integer division truncates, so 4,294,967,296 bytes gives
            // 4096 MB.
            long totalRamMB = memoryInfo.totalMem / (1024 * 1024); // 系统总内存（MB）
            
            // Zero occurs only when totalMem is below 1 MB; returning 0 avoids an Infinity or NaN
            // result.
            if (totalRamMB == 0) {
                return 0; // 避免除零错误
            }
            
            // 计算应用内存使用率
            double appMemoryUsagePercentage = (appMemoryMB / totalRamMB) * 100;
            
            // 确保结果在合理范围内
            return Math.max(0, Math.min(100, appMemoryUsagePercentage));
            
        } catch (Exception e) {
            e.printStackTrace();
            
            // 备用方法：使用/proc/meminfo估算
            try {
                // Reached when the ActivityManager path throws; it takes total RAM from
                // /proc/meminfo instead.
                return getAppMemoryUsageFromProcMeminfo();
            } catch (Exception e2) {
                e2.printStackTrace();
                return 0;
            }
        }
    }
    
    /**
     * 从/proc/meminfo获取系统总内存估算应用内存使用率（备用方法）
     * @return 应用内存使用率百分比
     * @throws IOException 读取文件异常
     */
    private double getAppMemoryUsageFromProcMeminfo() throws IOException {
        final BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
        String line;
        long totalRamKB = 0;
        
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("MemTotal:")) {
                // 去掉所有非数字字符后解析
                totalRamKB = Long.parseLong(line.replaceAll("\\D+", ""));
                break;
            }
        }
        reader.close();
        
        // No MemTotal line leaves the value at 0, which returns 0 instead of dividing.
        if (totalRamKB == 0) {
            return 0;
        }
        
        // 获取当前应用内存使用量（MB）
        final double appMemoryMB = getAppMemoryUsage();
        final long totalRamMB = totalRamKB / 1024;
        
        // 计算应用内存使用率
        final double appMemoryUsagePercentage = (appMemoryMB / totalRamMB) * 100;
        
        return appMemoryUsagePercentage;
    }
    
    /**
     * 获取CPU核心数量（带缓存）
     * @return CPU核心数量
     */
    public int getCpuCoreCount() {
        if (cachedCpuCores == -1) {
            // Only the first value is kept, even if the processor count changes later.
            cachedCpuCores = Runtime.getRuntime().availableProcessors();
            Log.d(TAG, "缓存CPU核数: " + cachedCpuCores);
        }
        return cachedCpuCores;
    }
    
    /**
     * 获取系统总内存大小（MB）（带缓存）
     * @return 系统总内存大小（MB）
     */
    public long getSystemTotalMemoryMB() {
        if (cachedTotalMemory == -1) {
            try {
                ActivityManager activityManager = (ActivityManager) 
                    context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                
                cachedTotalMemory = memoryInfo.totalMem / (1024 * 1024); // 转换为MB
                Log.d(TAG, "缓存系统总内存: " + cachedTotalMemory + "MB");
            } catch (Exception e) {
                Log.e(TAG, "获取系统总内存异常", e);
                // A failure stores 0, which is no longer -1, so later calls return 0 without
                // trying again.
                cachedTotalMemory = 0;
            }
        }
        return cachedTotalMemory;
    }
    
    /**
     * 获取系统负载情况
     * @return 系统1分钟平均负载
     */
    public double getSystemLoadAverage() {
        try {
            // 读取/proc/loadavg获取系统负载
            final BufferedReader reader = new BufferedReader(new FileReader("/proc/loadavg"));
            final String line = reader.readLine();
            reader.close();
            
            if (line != null) {
                // /proc/loadavg begins with the 1-, 5- and 15-minute averages, so the first token
                // is the 1-minute figure.
                final String[] parts = line.split(" ");
                if (parts.length >= 1) {
                    final double loadAvg1min = Double.parseDouble(parts[0]);
                    Log.d(TAG, "系统1分钟平均负载: " + loadAvg1min);
                    return loadAvg1min;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "读取系统负载异常", e);
        }
        // 0 is returned for a missing or unparsable file as well as for an idle system.
        return 0;
    }
}
