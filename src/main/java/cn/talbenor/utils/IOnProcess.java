package cn.talbenor.utils;

public interface IOnProcess {
	void onProcess(long current, long total);
}
