package com.alroro.questiondesk;

/** The post screen for jobs whose mode is "dog". It shows and posts them as JobsPost does. */
public class DogPost extends JobsPost {
}
