package cn.talbenor.utils;

public interface ICancel {
	boolean cancel(boolean b);
}
