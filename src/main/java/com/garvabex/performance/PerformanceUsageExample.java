/*
 * Demonstrates a PerformanceHelper lifecycle: start CPU monitoring at app start, poll cached and
 * freshly computed figures, check them against thresholds or format them into a report, and stop
 * monitoring on exit. Each instance owns its own helper and therefore its own timer, while the
 * static core and RAM caches are shared across helpers.
 */
package com.garvabex.performance;

import android.content.Context;
import android.util.Log;

/**
 * PerformanceHelper使用示例类
 * 展示如何在实际项目中使用PerformanceHelper的各种功能
 */
public class PerformanceUsageExample {
    
    private static final String TAG = "PerformanceUsageExample";
    
    /**
     * Owns the only timer this example starts and stops, so cleanupOnAppExit must run on the same
     * instance that started it.
     */
    private PerformanceHelper performanceHelper;
    
    public PerformanceUsageExample(Context context) {
        this.performanceHelper = new PerformanceHelper(context);
    }
    
    /**
     * 示例1：应用启动时初始化性能监控
     */
    public void initializeOnAppStart() {
        Log.d(TAG, "=== 应用启动时初始化性能监控 ===");
        
        // 启动CPU监控，3秒间隔
        performanceHelper.startCpuMonitoring(3);
        
        // 获取基础系统信息（这些都有缓存，不会频繁调用系统API）
        int cpuCores = performanceHelper.getCpuCoreCount();
        Log.d(TAG, "CPU核数: " + cpuCores);
        long totalMemory = performanceHelper.getSystemTotalMemoryMB();
        Log.d(TAG, "系统总内存: " + totalMemory + "MB");
    }
    
    /**
     * 示例2：在Activity或Fragment中定期获取性能数据
     */
    public void performRegularPerformanceCheck() {
        Log.d(TAG, "=== 定期性能检查 ===");
        
        // 获取CPU使用率（非阻塞，直接返回缓存值）
        double cpuUsage = performanceHelper.getCpuUsagePercent();
        Log.d(TAG, "CPU使用率: " + String.format("%.2f", cpuUsage) + "%");
        
        // 获取内存使用情况
        double appMemoryMB = performanceHelper.getAppMemoryUsage();
        // Computes PSS again internally, so the two memory figures come from separate reads and
        // may differ slightly.
        double memoryUsagePercent = performanceHelper.getMemoryUsagePercentage();
        
        Log.d(TAG, "应用内存使用: " + String.format("%.2f", appMemoryMB) + "MB");
        Log.d(TAG, "内存使用率: " + String.format("%.2f", memoryUsagePercent) + "%");
        
        // 获取系统负载
        double systemLoad = performanceHelper.getSystemLoadAverage();
        Log.d(TAG, "系统负载: " + String.format("%.2f", systemLoad));
        
        // 检查监控状态
        boolean isMonitoring = performanceHelper.isCpuMonitoringActive();
        Log.d(TAG, "CPU监控状态: " + (isMonitoring ? "运行中" : "已停止"));
    }
    
    /**
     * 示例3：应用退出时清理资源
     */
    public void cleanupOnAppExit() {
        Log.d(TAG, "=== 应用退出清理 ===");
        
        // 停止CPU监控，释放资源
        performanceHelper.stopCpuMonitoring();
    }
    
    /**
     * 示例4：性能监控的最佳实践总结
     */
    public void usageRecommendations() {
        Log.d(TAG, "=== 使用建议 ===");
        
        Log.d(TAG, "1. 应用启动时调用startCpuMonitoring(3)启动CPU监控");
        Log.d(TAG, "2. 可以每秒调用getCpuUsagePercent()获取CPU使用率（非阻塞）");
        Log.d(TAG, "3. 内存相关方法建议1-2秒调用一次");
        Log.d(TAG, "4. 系统负载建议2-5秒调用一次");
        Log.d(TAG, "5. CPU核数和系统总内存已缓存，可频繁调用");
        Log.d(TAG, "6. 应用退出时调用stopCpuMonitoring()清理资源");
    }
    
    /**
     * 示例5：检查性能阈值的工具方法
     */
    public void performanceWarningCheck() {
        // Example: 85.0 triggers the CPU warning but 80.0 does not, since the comparison is
        // strict.
        double cpuUsage = performanceHelper.getCpuUsagePercent();
        double memoryUsage = performanceHelper.getMemoryUsagePercentage();
        
        // CPU使用率告警
        if (cpuUsage > 80) {
            Log.w(TAG, "⚠️ CPU使用率过高: " + String.format("%.2f", cpuUsage) + "%");
        }
        
        // 内存使用率告警
        if (memoryUsage > 5) { // 应用内存占用不应超过5%
            Log.w(TAG, "⚠️ 内存使用率过高: " + String.format("%.2f", memoryUsage) + "%");
        }
        
        // 检查CPU监控状态
        if (!performanceHelper.isCpuMonitoringActive()) {
            Log.w(TAG, "⚠️ CPU监控未启动，建议调用startCpuMonitoring()");
        }
    }
    
    /**
     * 示例6：获取性能信息集合
     */
    public String getPerformanceInfo() {
        try {
            // 获取系统基础信息（有缓存）
            int cpuCores = performanceHelper.getCpuCoreCount();
            // Returns 0 if the first lookup failed, because that result stays cached.
            long totalMemory = performanceHelper.getSystemTotalMemoryMB();
            
            // 获取实时性能数据
            double cpuUsage = performanceHelper.getCpuUsagePercent();
            double appMemoryMB = performanceHelper.getAppMemoryUsage();
            double memoryUsage = performanceHelper.getMemoryUsagePercentage();
            
            // %d takes the int and the long, %.2f takes the doubles, and %% prints a literal
            // percent sign.
            return String.format("性能监控信息:\n" +
                               "系统信息: %d核 CPU, %d MB 总内存\n" +
                               "当前进程CPU使用率: %.2f%%\n" +
                               "应用内存占用: %.2f MB\n" +
                               "当前进程内存使用率: %.2f%%\n" +
                               "CPU监控状态: %s",
                               cpuCores, totalMemory, cpuUsage, appMemoryMB, memoryUsage,
                               performanceHelper.isCpuMonitoringActive() ? "运行中" : "已停止");
        } catch (Exception e) {
            Log.e(TAG, "获取性能信息异常", e);
            // getMessage may be null, in which case the text ends in "null".
            return "性能信息获取失败: " + e.getMessage();
        }
    }
}
